package com.solderio.egg.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrates in a pattern; stopVibrate cancels the vibrator of the last vibrate call.
 */
public class VibratorAlert {

    private static final VibratorAlert INSTANCE = new VibratorAlert();

    private Vibrator vibrator;

    public static VibratorAlert getInstance() {
        return INSTANCE;
    }

    /**
     * With repeat the pattern loops from its start until stopVibrate.
     */
    public void vibrate(Context context, long[] pattern, boolean repeat) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, repeat ? 0 : -1);
    }

    public void stopVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
