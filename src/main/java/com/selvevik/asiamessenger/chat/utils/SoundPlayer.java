/*
 * Plays a raw resource once with a fresh MediaPlayer that releases itself when playback completes.
 * A resource that gives no player makes the call return without sound, and any other exception is
 * only printed, so callers never see a failure.
 */
package com.selvevik.asiamessenger.chat.utils;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays a short sound from res/raw, such as the in-app message tone. */
public class SoundPlayer {

    public static void playSound(Context context, int rawResId) {
        try {
            MediaPlayer player = MediaPlayer.create(context, rawResId);
            if (player == null) {
                return;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
