/*
 * Lowers the music stream to a third of its maximum and later puts back the level it had before,
 * keeping that level in a static field between the two calls.
 */
package br.com.daldania.ponto.util;

import android.content.Context;
import android.media.AudioManager;

import br.com.daldania.ponto.app.MainApplication;

public class VolumeUtil {

    /**
     * A value of -1 means there is nothing to restore.
     */
    private static int savedVolume = -1;

    /**
     * With a maximum of 15 the cap is 5: a volume of 9 is saved and set to 5, while 4 is left
     * alone and the saved value cleared. Call restore before reducing again, because a second
     * reduce reads the lowered level, finds it not above the cap and clears the saved value.
     */
    public static void reduce(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (savedVolume > maxVolume / 3) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 3, 0);
                } else {
                    savedVolume = -1;
                }
            }
        } catch (Exception e) {
            MainApplication.sendException(e);
        }
    }

    /**
     * savedVolume is not cleared here, so a repeat call sets the same level again.
     */
    public static void restore(Context context) {
        if (savedVolume != -1) {
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                }
            } catch (Exception e) {
                MainApplication.sendException(e);
            }
        }
    }
}
