/*
 * Checks the system settings screens with and without a paired thermometer: the red dot that marks
 * newer firmware, the version rows and the about page. dot() reads the visibility of red_point on
 * whichever activity is on top.
 */
package com.solderio.egg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solderio.egg.app.BabyApplication;

import org.junit.Test;

public class SettingsTest extends AppTest {

    private int dot() {
        return phone.top().findViewById(R.id.red_point).getVisibility();
    }

    @Test
    public void showsTheFirmwareDotVersionsAndAbout() throws Exception {
        startPaired();
        login();
        act("click 系统设定", "wait 0.5");
        assertEquals(View.VISIBLE, dot());
        act("click 版本信息", "wait 0.5");
        String s = screen();
        // The expected rows are app 1.0, hardware 2.0.0, firmware 1.0.3 and latest 1.0.4, followed
        // by the update notice.
        assertTrue(s, s.contains("1.0\n硬件版本\n2.0.0\n固件版本\n1.0.3\n最新固件\n1.0.4\n有新固件可以更新"));
        act("back", "click 关于宝蛋儿");
        s = screen();
        assertTrue(s, s.contains("宝蛋儿\n版本 1.0\n"));
    }

    @Test
    public void readsOnlySixByteVersionPackets() throws Exception {
        startPaired();
        login();
        // Removing the stored address and marking the application disconnected means the dot is
        // expected to stay hidden until a valid version packet arrives.
        prefs().edit().remove("PREF_BLUETOOTH_MAC").commit();
        ((BabyApplication) phone.top().getApplication()).setConnect(false);
        act("click 系统设定");
        // The first packet is five bytes long and must leave the dot hidden. Of the two six-byte
        // packets, only the third shows it, and it differs from the second only in its last byte.
        int[][] packets = {{0xEF, 80, 2, 1, 0}, {0xEF, 80, 2, 1, 0, 4}, {0xEF, 80, 2, 1, 0, 3}};
        for (int i = 0; i < 3; i++) {
            phone.thermometer.send(packets[i]);
            act("wait 0.5");
            assertEquals(i < 2 ? View.GONE : View.VISIBLE, dot());
        }
    }

    @Test
    public void versionsWithoutADevice() throws Exception {
        start();
        login();
        act("click 系统设定", "click 版本信息");
        String s = screen();
        assertTrue(s, s.contains("硬件版本\n未连接\n固件版本\n未连接"));
    }
}
