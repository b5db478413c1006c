/*
 * Switches the audio route from the proximity sensor for as long as it is active. create() only
 * builds the object; init() saves the current mode and speakerphone setting and starts the sensor,
 * whose callback switches the route and then runs onStateChange. close() stops the sensor and
 * writes the saved values back. The initialized flag makes repeated init() or close() calls
 * no-ops.
 */
package com.selvevik.asiamessenger.chat;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio routing while a voice note plays: the sound goes to the earpiece while the phone is held
 * to the ear (the proximity sensor is near), and back to the usual route otherwise. The routing in force before
 * init() is restored by close().
 */
public class AntroidAudioManager {

    private final Context context;
    private final Runnable onStateChange;
    private final AudioManager audioManager;
    private ProximitySensor proximitySensor;
    private boolean initialized;
    /**
     * Stays MODE_INVALID until init() saves the real mode.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;

    private AntroidAudioManager(Context context, Runnable onStateChange) {
        this.context = context;
        this.onStateChange = onStateChange;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    static AntroidAudioManager create(Context context, Runnable onStateChange) {
        return new AntroidAudioManager(context, onStateChange);
    }

    public void init() {
        if (initialized) {
            return;
        }
        // Saved before anything is changed, so both close() and the "far" branch restore the
        // routing found at init().
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        proximitySensor = ProximitySensor.create(context, new Runnable() {
            @Override
            public void run() {
                onProximitySensorChangedState();
            }
        });
        proximitySensor.start();
        initialized = true;
    }

    public void close() {
        if (!initialized) {
            return;
        }
        if (proximitySensor != null) {
            proximitySensor.stop();
            proximitySensor = null;
        }
        // Restored even if the sensor never reported a change.
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
        initialized = false;
    }

    public boolean isEarpiece() {
        return proximitySensor != null && proximitySensor.isNear();
    }

    private void onProximitySensorChangedState() {
        // Ignores sensor events that arrive after close().
        if (!initialized) {
            return;
        }
        if (isEarpiece()) {
            // Communication mode with the speakerphone off sends the sound to the earpiece.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        } else {
            audioManager.setMode(savedAudioMode);
            audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        }
        if (onStateChange != null) {
            onStateChange.run();
        }
    }
}
