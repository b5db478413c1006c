/*
 * Starts the call sound as soon as it is constructed and tears it down in stop(). An incoming call
 * loops the default ringtone through a MediaPlayer on the ring stream. An outgoing call plays a
 * supervisory ring tone through a ToneGenerator on the voice-call stream. playing is true only if
 * setup finished without throwing. A failure is logged, and stop() releases whatever was already
 * created.
 */
package com.selvevik.asiamessenger.utils.timing;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

/**
 * Call sounds, started by the constructor: an incoming call plays the phone's ringtone in a loop
 * (and vibrates if asked), an outgoing call plays the ring-back tone to the caller. stop() ends both.
 */
public class CallRinger {
    private static final String TAG = "CallRinger";
    /**
     * The vibrator reads this pattern as wait 0ms, vibrate 1000ms, pause 1000ms. Repeat index 0 in
     * vibrate() loops it until cancel().
     */
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    private MediaPlayer mediaPlayer;
    private ToneGenerator toneGenerator;
    private Vibrator vibrator;
    private boolean playing = false;

    public CallRinger(Context context, boolean incoming, boolean vibrate) {
        try {
            if (incoming) {
                Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(context, ringtone);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setLooping(true);
                // prepare() is synchronous and must come before start(). A missing or unreadable
                // ringtone throws here or in setDataSource and lands in the catch.
                mediaPlayer.prepare();
                mediaPlayer.start();
                if (vibrate) {
                    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) vibrator.vibrate(VIBRATE_PATTERN, 0);
                }
            } else {
                // 80 is the tone volume on ToneGenerator's 0 to 100 scale.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
                toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
            }
            playing = true;
        } catch (Exception e) {
            Log.e(TAG, "Can't play the call sound: " + e);
            // Releases whatever part was set up before the failure; each resource is null-checked
            // in stop(), and playing stays false.
            stop();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
        if (mediaPlayer != null) {
            try {
                // MediaPlayer.stop() throws IllegalStateException when the player never got
                // prepared, for example after setDataSource failed. It is ignored so that
                // release() still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            // Each field is nulled after release, so a second stop() does nothing.
            mediaPlayer = null;
        }
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
