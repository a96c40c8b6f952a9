package com.mivorio.dev645423.app654753;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One track at a time on the platform MediaPlayer: it prepares the source it is given, starts it as
 * soon as it is prepared, then tells the prepared listener.
 */
public class AudioPlayer {
    public enum Capability {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;

    public AudioPlayer(final MediaPlayer.OnPreparedListener preparedListener,
                       final MediaPlayer.OnCompletionListener completionListener,
                       final MediaPlayer.OnErrorListener errorListener) {
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
                preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                return errorListener.onError(mp, what, extra);
            }
        });
    }

    /** Plays a file path or a URL. */
    public void play(String pathOrUrl) throws IOException {
        reset();
        mediaPlayer.setDataSource(pathOrUrl);
        mediaPlayer.prepareAsync();
    }

    /** Plays an asset (aapt stores audio uncompressed, so it has a file descriptor). */
    public void play(AssetFileDescriptor afd) throws IOException {
        reset();
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
        mediaPlayer.prepareAsync();
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** A live stream has no length, so only a track with a duration can seek. */
    public boolean supports(Capability capability) {
        return capability == Capability.SEEK_TO && getDuration() > 0;
    }

    public void start() {
        if (prepared)
            mediaPlayer.start();
    }

    public void pause() {
        if (prepared)
            mediaPlayer.pause();
    }

    public void seekTo(int msec) {
        if (prepared)
            mediaPlayer.seekTo(msec);
    }

    /** @return the position in ms, or -1 when no track is prepared */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** @return the duration in ms, or -1 when no track is prepared or it has none */
    public int getDuration() {
        if (!prepared)
            return -1;
        int duration = mediaPlayer.getDuration();
        return duration > 0 ? duration : -1;
    }

    public void reset() {
        prepared = false;
        mediaPlayer.reset();
    }

    public void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
