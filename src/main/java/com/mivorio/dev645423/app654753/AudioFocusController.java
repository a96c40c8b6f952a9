package com.mivorio.dev645423.app654753;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus on behalf of AudioService, and pauses the service when another
 * app takes the focus away.
 */
public class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    public AudioFocusController(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Requests lasting focus for the given stream type.
     * @return true when the focus was granted
     */
    public boolean requestFocus(int streamType) {
        return audioManager != null && audioManager.requestAudioFocus(this, streamType,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = AudioService.FocusState.GAINED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // the focus is gone already, so the pause keeps nothing to give back
            service.focusState = AudioService.FocusState.LOST;
            service.pause(false);
        }
    }
}
