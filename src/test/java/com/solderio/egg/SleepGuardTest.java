/*
 * Exercises sleep guard end to end: turning it on with the slider, the alarms raised by sleep
 * guard packets from the simulated thermometer, and turning it off, including after the service
 * was stopped from outside. alarm() sends one packet and waits. If an AlertActivity comes up,
 * alarm() returns its reason number followed by its text and stops the alarm, so the next call
 * starts from a quiet screen.
 */
package com.solderio.egg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.solderio.egg.service.SleepGuardService;

import org.junit.Test;

public class SleepGuardTest extends AppTest {

    /** Sends a sleep guard packet; the alarm it raised as reason and text ("" for none), then stops it. */
    private String alarm(int high, int low, int posture) throws Exception {
        phone.thermometer.send(0xFB, 80, high, low, posture);
        act("wait 0.3");
        Activity a = phone.top();
        if (!(a instanceof AlertActivity)) {
            return "";
        }
        String r = a.getIntent().getIntExtra("reason", 0) + ((TextView) a.findViewById(R.id.alert_reason)).getText().toString();
        act("click 停止报警");
        return r;
    }

    @Test
    public void guardsSleepUntilStopped() throws Exception {
        startPaired();
        login();
        phone.thermometer.setPeriod(3600000);
        act("click 睡眠守护", "slide sleepguard_lock 100", "click 确认");
        // Turning guard on starts SleepGuardService, stores PREF_SLEEP_GUARD and sends command
        // 0x0F; turning it off below must undo each of these and send 0x10.
        assertTrue(running(SleepGuardService.class));
        assertTrue(prefs().getBoolean("PREF_SLEEP_GUARD", false));
        assertTrue(phone.thermometer.commands().contains(0x0F));
        // Posture 1 gives reason 4 with 宝宝趴睡 (baby sleeping face down). The next two readings give
        // reasons 5 and 6. The first reading with posture 0 raises nothing.
        assertEquals("4宝宝趴睡", alarm(14, 116, 1));
        assertTrue(alarm(13, 72, 0).startsWith("5"));
        assertTrue(alarm(14, 216, 0).startsWith("6"));
        assertEquals("", alarm(14, 116, 0));
        // With continuous chest monitoring on and its maximum set to 36.5, that same quiet reading
        // now raises reason 6.
        prefs().edit().putBoolean("PREF_CHEST_CONTINUE_OPEN", true).putFloat("PREF_CHEST_CONTINUE_MAX_TEMPERATURE", 36.5f).commit();
        assertTrue(alarm(14, 116, 0).startsWith("6"));

        act("slide sleepguard_lock 0");
        assertFalse(running(SleepGuardService.class));
        assertFalse(prefs().getBoolean("PREF_SLEEP_GUARD", true));
        assertTrue(phone.thermometer.commands().contains(0x10));

        // Guard is turned on again and the service is then stopped as the system would stop it;
        // sliding to 0 must still clear the preference and take the device out of sleep guard.
        prefs().edit().putBoolean("PREF_CHEST_CONTINUE_OPEN", false).commit();
        act("slide sleepguard_lock 100", "click 确认");
        phone.top().stopService(new Intent(phone.top(), SleepGuardService.class)); // ended by the system
        act("wait 0.3", "slide sleepguard_lock 0");
        assertFalse(prefs().getBoolean("PREF_SLEEP_GUARD", true));
        assertFalse(phone.thermometer.isSleepGuard());
    }
}
