/*
 * Robolectric checks of two screen rules, run without the AppTest driver. The first is which
 * battery icon showPower picks for a stored level. The second is when SlideToUnlock calls its
 * listener. The battery test stores PREF_BATTERY for each case and reads back the resource name of
 * the background drawable. The slide test drags the bar with synthesized touch events through
 * slide() and records listener calls as letters.
 */
package com.solderio.egg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.view.SlideToUnlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    @Test
    public void batteryIconBands() {
        BaseActivity a = Robolectric.setupActivity(AboutActivity.class);
        ImageView v = new ImageView(a);
        // Each "level:n" pair expects power_inner_n: 0–15 gives 1, 16–30 gives 2, 31–45 gives 3,
        // 46–60 gives 4, 61–80 gives 5 and 81–100 gives 6, while -1 gives 2 and 101 gives 5. The
        // last "-" entry calls showPower with false and expects the disconnected icon.
        for (String band : "0:1 15:1 16:2 -1:2 30:2 31:3 45:3 46:4 60:4 61:5 80:5 101:5 81:6 100:6 -:break".split(" ")) {
            String[] b = band.split(":");
            if (b[0].equals("-")) {
                a.showPower(v, false);
            } else {
                SharedPrefsManager.setIntegerPreference(a, "PREF_BATTERY", Integer.parseInt(b[0]));
                a.showPower(v, true);
            }
            String icon = a.getResources().getResourceEntryName(shadowOf(v.getBackground()).getCreatedFromResId());
            // The band string is the assertion message, so a failure names its case.
            assertEquals(band, b[0].equals("-") ? "icon_bluetooth_break" : "power_inner_" + b[1], icon);
        }
    }

    /** Drags the bar from one value to another with touch events and releases it. */
    private void slide(SeekBar bar, int from, int to) {
        // This is the track width inside the padding, so a value v from 0 to 100 sits at
        // paddingLeft + w·v/100.
        float w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        long t = SystemClock.uptimeMillis();
        // Twelve events are sent: DOWN at i=0, then MOVEs for i=1..10, each a tenth of the way. UP
        // comes at i=11 at the end value, because min(i,10) holds the last x. For example, a slide
        // from 0 to 50 with w=200 moves in 10 px steps up to paddingLeft+100.
        for (int i = 0; i <= 11; i++) {
            float x = bar.getPaddingLeft() + w * (from + (to - from) * Math.min(i, 10) / 10f) / 100f;
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f, 0));
        }
    }

    @Test
    public void slideBarUnlocksAtTheEndAndLocksWhenPulledBack() {
        BaseActivity a = Robolectric.setupActivity(AboutActivity.class);
        SlideToUnlock s = new SlideToUnlock(a, null);
        a.setContentView(s);
        // Idling the main looper lets the pending layout run, so the bar has a width before
        // slide() computes positions.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder calls = new StringBuilder();
        s.setOnUnlockListener(new SlideToUnlock.OnUnlockListener() {
            @Override
            public void onUnlock() {
                calls.append('U');
            }

            @Override
            public void onLock() {
                calls.append('L');
            }
        });
        // A half slide calls nothing and falls back to 0. A full slide unlocks once and stays at
        // 100. A slide from 100 to 100 adds no second unlock. Pulling back to 40 calls onLock and
        // resets to 0.
        int[][] steps = {{0, 50}, {0, 100}, {100, 100}, {100, 40}};
        String[] after = {"0", "U100", "U100", "UL0"};
        for (int i = 0; i < 4; i++) {
            slide(s.seekbar, steps[i][0], steps[i][1]);
            assertEquals(after[i], calls.toString() + s.seekbar.getProgress());
        }
    }
}
