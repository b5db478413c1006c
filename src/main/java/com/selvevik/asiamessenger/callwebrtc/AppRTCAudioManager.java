/*
 * Saves the device's audio mode, speakerphone and mute state in init(), then takes audio focus,
 * switches to in-communication mode, unmutes the microphone and picks an output through
 * updateAudioDeviceState. A receiver for ACTION_HEADSET_PLUG, registered in init() and removed in
 * close(), re-runs that choice whenever a headset is plugged or unplugged. The initialized flag
 * pairs each init() with one close(), so close() writes back only values init() actually recorded.
 * audioDevices and selectedAudioDevice are rewritten on every update and read through
 * getSelectedAudioDevice().
 */
package com.selvevik.asiamessenger.callwebrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Audio of a connected call: sets communication mode, keeps the microphone on and routes the sound to
 * a wired headset when one is plugged in, else to the earpiece, else (no earpiece) to the speaker.
 * The Runnable given to create() runs each time the set of devices or the selected device changes.
 * close() gives back the audio state found by init().
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
    }

    private final Context apprtcContext;
    private final Runnable onStateChangeListener;
    private final AudioManager audioManager;
    /**
     * Rebuilt by each updateAudioDeviceState call; it holds either WIRED_HEADSET alone, or
     * SPEAKER_PHONE plus EARPIECE when the device reports the telephony feature.
     */
    private final Set<AudioDevice> audioDevices = new HashSet<AudioDevice>();
    private boolean initialized = false;
    /**
     * Stays MODE_INVALID until init() reads the real mode; close() writes the saved value back.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;
    /**
     * Null until init() runs the first device update.
     */
    private AudioDevice selectedAudioDevice;
    private BroadcastReceiver wiredHeadsetReceiver;

    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager(context, deviceStateChangeListener);
    }

    private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        apprtcContext = context;
        onStateChangeListener = deviceStateChangeListener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Repeated calls do nothing until close() clears initialized. The three saved values must be
     * read before setMode and setMicrophoneMute change them, otherwise close() would restore the
     * in-call state instead of the earlier one.
     */
    public void init() {
        Log.d(TAG, "init");
        if (initialized) {
            return;
        }
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        // The focus request passes a null listener, so focus changes are not reported to this
        // class; abandonAudioFocus(null) in close() gives the focus back.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setMicrophoneMute(false);

        // The first routing choice comes from the current headset state. ACTION_HEADSET_PLUG is a
        // sticky broadcast, so registering may also deliver the current state at once and run the
        // update a second time.
        updateAudioDeviceState(hasWiredHeadset());
        registerForWiredHeadsetIntentBroadcast();
        initialized = true;
    }

    /**
     * Undoes init() with the receiver removed first, so no headset event can reroute audio while
     * the saved speakerphone, mute and mode values are written back. Does nothing if init() has
     * not run or close() already ran.
     */
    public void close() {
        Log.d(TAG, "close");
        if (!initialized) {
            return;
        }
        unregisterForWiredHeadsetIntentBroadcast();
        setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
        initialized = false;
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    private void registerForWiredHeadsetIntentBroadcast() {
        wiredHeadsetReceiver = new BroadcastReceiver() {
            private static final int STATE_UNPLUGGED = 0;
            private static final int STATE_PLUGGED = 1;

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "state" extra counts as unplugged, and any value other than 1 also
                // takes the no-headset path.
                int state = intent.getIntExtra("state", STATE_UNPLUGGED);
                Log.d(TAG, "Wired headset " + (state == STATE_PLUGGED ? "plugged" : "unplugged"));
                updateAudioDeviceState(state == STATE_PLUGGED);
            }
        };
        apprtcContext.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    private void unregisterForWiredHeadsetIntentBroadcast() {
        if (wiredHeadsetReceiver != null) {
            apprtcContext.unregisterReceiver(wiredHeadsetReceiver);
            wiredHeadsetReceiver = null;
        }
    }

    /**
     * Example: headset unplugged on a phone with telephony gives {SPEAKER_PHONE, EARPIECE},
     * EARPIECE is selected and the loudspeaker is switched off; without telephony only
     * SPEAKER_PHONE is listed and the loudspeaker is switched on. The listener runs after every
     * update, even when the selection did not change.
     */
    private void updateAudioDeviceState(boolean hasWiredHeadset) {
        audioDevices.clear();
        if (hasWiredHeadset) {
            audioDevices.add(AudioDevice.WIRED_HEADSET);
        } else {
            audioDevices.add(AudioDevice.SPEAKER_PHONE);
            if (hasEarpiece()) {
                audioDevices.add(AudioDevice.EARPIECE);
            }
        }
        if (hasWiredHeadset) {
            setAudioDevice(AudioDevice.WIRED_HEADSET);
        } else if (audioDevices.contains(AudioDevice.EARPIECE)) {
            setAudioDevice(AudioDevice.EARPIECE);
        } else {
            setAudioDevice(AudioDevice.SPEAKER_PHONE);
        }
        Log.d(TAG, "audioDevices: " + audioDevices + ", selected: " + selectedAudioDevice);
        if (onStateChangeListener != null) {
            onStateChangeListener.run();
        }
    }

    /**
     * Only SPEAKER_PHONE turns the loudspeaker on; choosing the earpiece or the headset turns it
     * off and leaves the rest of the routing to the system.
     */
    private void setAudioDevice(AudioDevice device) {
        setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        selectedAudioDevice = device;
    }

    /**
     * Compares with the current state first, so the AudioManager setter is called only on a real
     * change; setMicrophoneMute below works the same way.
     */
    private void setSpeakerphoneOn(boolean on) {
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    private void setMicrophoneMute(boolean on) {
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
        }
    }

    /**
     * Earpiece presence is inferred from the telephony feature flag of the package manager.
     */
    private boolean hasEarpiece() {
        return apprtcContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @SuppressWarnings("deprecation")
    private boolean hasWiredHeadset() {
        // Used only for the first check in init(); later changes come from the broadcast receiver.
        return audioManager.isWiredHeadsetOn();
    }
}
