/*
 * Tests chest continuous measurement against the simulated thermometer: starting it through the
 * slide lock and notice, keeping readings as a semicolon-separated preference string, raising
 * alerts, and stopping. Helpers send a raw packet and pause, read the alert reason of the top
 * activity, and read the arc's value by reflection on its current field.
 */
package com.solderio.egg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.solderio.egg.service.ContinueService;
import com.triggertrap.seekarc.SeekArc;

import org.junit.Test;

import java.lang.reflect.Field;

public class ContinuousTest extends AppTest {

    private void open() throws Exception {
        startPaired();
        login();
        phone.thermometer.setPeriod(3600000);
        act("click 胸前连续测温");
    }

    private void send(int... packet) throws Exception {
        phone.thermometer.send(packet);
        act("wait 0.3");
    }

    private int reason() {
        // Returns 0 when the top screen is not an alert, so 0 also means no alert is showing.
        return phone.top() instanceof AlertActivity ? phone.top().getIntent().getIntExtra("reason", 0) : 0;
    }

    private String data() {
        return prefs().getString("PREF_BLUETOOTH_DATA", null);
    }

    private float arc() throws Exception {
        Field f = SeekArc.class.getDeclaredField("current");
        f.setAccessible(true);
        return f.getFloat(phone.top().findViewById(R.id.seekArc));
    }

    @Test
    public void measuresAlarmsAndStops() throws Exception {
        open();
        phone.thermometer.setTemperature(37.2);
        act("slide continuous_measurement_lock 100");
        assertTrue(screen().contains("重要提示"));
        act("click 确认", "wait 1");
        assertTrue(running(ContinueService.class));
        assertTrue(prefs().getBoolean("PREF_CHEST_CONTINUE_OPEN", false));
        assertTrue(phone.thermometer.isContinuous());
        // Readings are stored as the value and a semicolon, repeated, here only 37.2.
        assertTrue(data().matches("(37.2;)+"));
        assertEquals(37.2f, arc(), 0.001f);
        assertTrue(screen().contains("[chart " + data().split(";").length + ", newest 37.2]"));
        String st = phone.server.state();
        assertTrue(st, st.contains("readings:\n  1: [") && st.contains(" 37.2]"));

        // Sets the arc's range to 33 to 38, which also stores the min and max limits.
        act("slide seekArc 33 38");
        assertEquals("33.0-38.0", ((TextView) phone.top().findViewById(R.id.temperature_range)).getText().toString());
        assertEquals(38f, prefs().getFloat("PREF_CHEST_CONTINUE_MAX_TEMPERATURE", 0), 0.01f);
        assertEquals(33f, prefs().getFloat("PREF_CHEST_CONTINUE_MIN_TEMPERATURE", 0), 0.01f);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, reason());
            // Bytes 15 and 60 give 15*256+60 = 3900 hundredths, 39.0, above the max of 38; the
            // alert shows, with reason 2, only after the third such packet.
            send(0xFE, 80, 15, 60);
        }
        assertEquals(2, reason());

        act("click 停止报警", "slide continuous_measurement_lock 0", "wait 0.5");
        assertFalse(running(ContinueService.class));
        assertFalse(prefs().getBoolean("PREF_CHEST_CONTINUE_OPEN", true));
        assertFalse(phone.thermometer.isContinuous());
    }

    @Test
    public void decodesReadingsAndCountsRunsOfThree() throws Exception {
        open();
        act("slide continuous_measurement_lock 100", "click 确认", "wait 0.5");
        prefs().edit().putString("PREF_BLUETOOTH_DATA", "").commit();
        send(0xFE, 55, 14, 116);
        // Neither a five-byte nor a three-byte packet changes the readings or the battery of 55,
        // so only four-byte packets count.
        send(0xFE, 9, 14, 116, 0);
        send(0xFE, 9, 14);
        assertEquals("37.0;", data());
        assertEquals(55, prefs().getInt("PREF_BATTERY", 0));

        // Bytes 12 and 128 give 3200, 32.0; 12 and 224 give 3296, stored as 33.0, so readings keep
        // one decimal rounded.
        send(0xFE, 80, 12, 128);
        send(0xFE, 80, 12, 128);
        send(0xFE, 80, 12, 224);
        send(0xFE, 80, 12, 128);
        send(0xFE, 80, 12, 128);
        assertEquals("37.0;32.0;32.0;33.0;32.0;32.0;", data());
        assertEquals(0, reason());
        // The 33.0 breaks the run, so two lows before it and two after raise nothing; this third
        // consecutive 32.0 raises reason 1.
        send(0xFE, 80, 12, 128);
        assertEquals(1, reason());

        phone.thermometer.switchOff();
        act("wait 1");
        // Losing the link while measuring raises reason 3.
        assertEquals(3, reason());
    }

    @Test
    public void reopensWithTheStoredReadings() throws Exception {
        start();
        login();
        // Stored state as if a measurement had been running before this screen opened.
        prefs().edit().putBoolean("PREF_CHEST_CONTINUE_OPEN", true).putString("PREF_BLUETOOTH_DATA", "36.5;36.7;")
                .putFloat("PREF_CHEST_CONTINUE_MIN_TEMPERATURE", 35).putFloat("PREF_CHEST_CONTINUE_MAX_TEMPERATURE", 39).commit();
        act("click 胸前连续测温");
        String s = screen();
        // Reopening restores the range, chart and lock position from preferences, and the service
        // runs again.
        assertTrue(s, s.contains("35.0-39.0") && s.contains("[chart 2, newest 36.7]") && s.contains("[slide_seekbar 100/100]"));
        assertEquals(36.7f, arc(), 0.001f);
        assertTrue(running(ContinueService.class));

        phone.top().stopService(new Intent(phone.top(), ContinueService.class)); // ended by the system
        // Sliding back to 0 after the service is gone still clears the flag and the readings.
        act("wait 0.3", "slide continuous_measurement_lock 0");
        assertFalse(prefs().getBoolean("PREF_CHEST_CONTINUE_OPEN", true));
        assertEquals("", data());
    }
}
