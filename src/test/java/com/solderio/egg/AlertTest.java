/*
 * Raises the alert screen with a reason extra and checks the rendered screen text. The first test
 * checks that an alert vibrates and sounds until the stop button, and that on a locked phone
 * alerts arrive as a notification that keeps the first reason when a second follows. The second
 * test checks that the sound and vibration switches are saved. Before a device address is stored,
 * a raise plays neither; after one is stored it vibrates but stays silent.
 */
package com.solderio.egg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AlertTest extends AppTest {

    private String raise(int reason) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not an activity.
        app.startActivity(new Intent(app, AlertActivity.class).putExtra("reason", reason).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Short pause lets the started activity run before the screen is read.
        act("wait 0.3");
        return screen();
    }

    @Test
    public void alarmsUntilStopped() throws Exception {
        startPaired();
        String s = raise(2);
        assertTrue(s, s.contains("体温过高") && s.contains("vibrating: yes, sounding: yes") && !s.contains("[notification]"));
        act("click 停止报警");
        s = screen();
        assertTrue(s, s.contains("vibrating: no, sounding: no"));
        // Stopping the alarm also closes the alert screen.
        assertFalse(phone.top() instanceof AlertActivity);

        act("lock");
        s = raise(4);
        assertTrue(s, s.contains("[notification] 宝蛋儿警报！: 宝宝趴睡\n"));
        raise(5);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // After reason 5 is raised, notification id 4 still opens with reason 4.
        assertEquals(4, shadowOf(shadowOf(nm).getNotification(4).contentIntent).getSavedIntent().getIntExtra("reason", 0));
        act("click 停止报警");
        s = screen();
        assertTrue(s, s.contains("vibrating: no, sounding: no") && !s.contains("[notification]"));
    }

    @Test
    public void switchesChooseSoundAndVibration() throws Exception {
        start();
        login();
        act("click 系统设定", "click 报警设置", "uncheck 报警声音", "uncheck 震动提醒");
        assertFalse(prefs().getBoolean("PREF_ALERT_AUDIO", true));
        assertFalse(prefs().getBoolean("PREF_ALERT_VIBRATE", true));
        act("check 震动提醒", "back");
        assertTrue(prefs().getBoolean("PREF_ALERT_VIBRATE", false));
        String s = raise(1);
        assertTrue(s, s.contains("[ ] 报警声音\n[x] 震动提醒") && s.contains("vibrating: no, sounding: no"));
        prefs().edit().putString("PREF_BLUETOOTH_MAC", "C8:FD:19:00:00:01").commit();
        s = raise(1);
        assertTrue(s, s.contains("vibrating: yes, sounding: no"));
    }
}
