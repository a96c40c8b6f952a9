/*
 * Runs a soundboard playback service on top of AudioService. onStartCommand turns incoming intent
 * actions into the base class's play, pause, skip, stop, rewind, URL and conditional play or pause
 * calls, and onBind hands clients a binder wrapping this instance. The get*Action methods return
 * the same action strings that the dispatch matches. Focus is requested when playback state
 * resets, and a play request made while already playing first rewinds the current player to zero.
 */
package com.mivorio.dev645423.app654753;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder<SoundboardService>(this);
	}


	/**
	 * The notification text is built as the stream title followed by the localised "playing"
	 * string in parentheses, then the notification is shown.
	 */
	public void onPrepared(MediaPlayer mp)
	{
		// Mark playback as started
		setPlaybackState(PlaybackState.Playing);

		// Update notification.
		setNotificationMessage(getCurrentStreamTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		// Show the notification
		showNotification();
	}


	/**
	 * The track and playback callbacks do nothing here, and final stops subclasses from changing
	 * that.
	 */
	@Override
	protected final void onTrackProgress(final String name, final long time)
	{
	}


	@Override
	protected final void onTrackError(final String error)
	{
		// Ignore errors
	}


	@Override
	protected final void onPlaybackPaused()
	{
	}


	@Override
	protected final void onPlaybackStopped()
	{
	}


	@Override
	protected final void onPlaybackSkipped()
	{
	}


	@Override
	protected final void onPlaybackRewound()
	{
	}


	@Override
	final int getServiceType()
	{
		return 1;
	}


	@Override
	final int getPlaybackMode()
	{
		return 2;
	}


	/**
	 * If requestFocus returns false, focusState is left unchanged, so the next reset asks again. A
	 * null controller skips the request entirely.
	 */
	@Override
	final void resetPlaybackState()
	{
		// Request focus from the controller unless it has already been gained
		if (focusState != AudioService.FocusState.GAINED && controller != null)
		{
			if (controller.requestFocus(AudioManager.STREAM_MUSIC))
			{
				focusState = AudioService.FocusState.GAINED;
			}
		}
	}


	@Override
	final void playFromIntent(final Intent intent)
	{
		// When a play intent arrives during playback, seeking to 0 first restarts the sound from
		// the beginning, but only on players that support SEEK_TO.
		if (playbackState == PlaybackState.Playing && player != null)
		{
			if (player.supports(AudioPlayer.Capability.SEEK_TO))
			{
				player.seekTo(0);
			}
		}

		super.playFromIntent(intent);
	}


	/**
	 * A null intent and any unmatched action both fall through without effect. START_NOT_STICKY
	 * tells the system not to recreate the service after it is killed unless new start intents are
	 * pending.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_PLAY.equals(action))
			{
				playFromIntent(intent);
			}
			else if (ACTION_PAUSE.equals(action))
			{
				pause(true);
			}
			else if (ACTION_SKIP.equals(action))
			{
				next();
			}
			else if (ACTION_STOP.equals(action))
			{
				stop();
			}
			else if (ACTION_REWIND.equals(action))
			{
				rewind();
			}
			else if ("com.mivorio.dev645423.app654753.soundboard.action.URL".equals(action))
			{
				playUrl(intent);
			}
			else if ("com.mivorio.dev645423.app654753.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.mivorio.dev645423.app654753.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}

		return START_NOT_STICKY;
	}


	/**
	 * Returning the private constants keeps intents built from these getters routed into the
	 * onStartCommand dispatch.
	 */
	@Override
	public final String getPlayAction()
	{
		return ACTION_PLAY;
	}


	@Override
	public final String getPauseAction()
	{
		return ACTION_PAUSE;
	}


	@Override
	public final String getStopAction()
	{
		return ACTION_STOP;
	}


	@Override
	public final String getNextAction()
	{
		return ACTION_SKIP;
	}


	@Override
	public final String getRewindAction()
	{
		return ACTION_REWIND;
	}

	// Soundboard actions
	private static final String ACTION_PLAY = "com.mivorio.dev645423.app654753.soundboard.action.PLAY";
	/**
	 * Each value must equal what intent senders use, otherwise onStartCommand ignores the intent.
	 */
	private static final String ACTION_PAUSE = "com.mivorio.dev645423.app654753.soundboard.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev645423.app654753.soundboard.action.STOP";
	private static final String ACTION_SKIP = "com.mivorio.dev645423.app654753.soundboard.action.SKIP";
	private static final String ACTION_REWIND = "com.mivorio.dev645423.app654753.soundboard.action.REWIND";
}
