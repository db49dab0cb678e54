/*
 * Requests and gives up media audio focus for a player screen, choosing the focus API by Android
 * version. The constructor builds the request once. requestAudioFocus and abandonAudioFocus must
 * then use that same request object or listener, which the shared fields provide.
 */
package com.ralronia.aegis.ui.view.internal;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class AudioFocusManager {

    /**
     * Held weakly; each call below reads it again through get().
     */
    private final WeakReference<AudioManager> audioManager;
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    private AudioFocusRequest audioFocusRequest;

    public AudioFocusManager(AppCompatActivity activity, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = new WeakReference<>((AudioManager) activity.getSystemService(AppCompatActivity.AUDIO_SERVICE));
        this.audioFocusChangeListener = listener;
        this.init();
    }

    private void init() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        // Below API 26 no request object is built and audioFocusRequest stays null, so the older
        // listener-based calls are used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build();
        }
    }

    public boolean requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Returns true only for an immediate grant; because delayed gain is accepted, a
            // delayed reply gives false and the listener receives the gain later.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.get().requestAudioFocus(audioFocusRequest);
        } else {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.get().requestAudioFocus(
                    audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.get().abandonAudioFocusRequest(audioFocusRequest);
        } else {
            // Must pass the same listener registered in requestAudioFocus, which the final field
            // guarantees.
            audioManager.get().abandonAudioFocus(audioFocusChangeListener);
        }
    }
}
