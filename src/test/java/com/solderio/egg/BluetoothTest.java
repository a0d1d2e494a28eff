/*
 * Drives BluetoothService against the simulated thermometer in Phone. It covers pairing and
 * unpairing from the device screen, keeping and restoring the link, and routing incoming packets
 * to broadcasts by their first byte. Link state is read from the application object, while the
 * thermometer side reports the commands it received and whether it is linked.
 */
package com.solderio.egg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.phone.Thermometer;
import com.solderio.egg.service.BluetoothService;
import com.solderio.egg.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothTest extends AppTest {

    @Test
    public void bindsAndUnbindsOnTheDeviceScreen() throws Exception {
        start();
        login();
        CommonUtil.sendSignal(RuntimeEnvironment.getApplication(), new byte[] {0x12}); // no device yet
        // Opens the device screen, lets the scan list the thermometer, picks it by its address and
        // waits for the link.
        act("click main_device", "wait 1.5", "click " + Thermometer.ADDRESS, "wait 6");
        assertEquals(Thermometer.ADDRESS, prefs().getString("PREF_BLUETOOTH_MAC", null));
        assertEquals("已连接" + Thermometer.ADDRESS, ((TextView) phone.top().findViewById(R.id.device_state)).getText().toString());
        assertTrue(connected());
        act("click 解绑", "wait 6");
        // Unbinding stores an empty address rather than removing the key.
        assertEquals("", prefs().getString("PREF_BLUETOOTH_MAC", null));
        assertFalse(phone.thermometer.isConnected());
        assertFalse(connected());
    }

    @Test
    public void keepsTheLink() throws Exception {
        startPaired();
        assertTrue(connected());
        // Command 0x12 must be among those written to the device once it is linked.
        assertTrue(phone.thermometer.commands().contains(0x12));
        assertEquals(80, prefs().getInt("PREF_BATTERY", 0));
        phone.thermometer.switchOff();
        act("wait 0.5");
        assertFalse(connected());
        phone.thermometer.switchOn();
        act("wait 6");
        assertTrue(connected());
        // A signal sent through the local broadcast must reach the device as its newest command.
        CommonUtil.sendSignal(RuntimeEnvironment.getApplication(), new byte[] {0x17});
        act("wait 0.5");
        List<Integer> commands = phone.thermometer.commands();
        assertEquals(0x17, (int) commands.get(commands.size() - 1));

        // Even with each link attempt delayed by 5500 ms, the link must come back within the 12 s
        // wait below.
        phone.thermometer.setLinkDelay(5500);
        phone.thermometer.switchOff();
        act("wait 0.5");
        phone.thermometer.switchOn();
        act("wait 12");
        assertTrue(connected());

        phone.thermometer.setLinkDelay(0);
        // Stopping the service must also drop the thermometer's link.
        BluetoothService.Stop(RuntimeEnvironment.getApplication());
        act("wait 6");
        assertFalse(phone.thermometer.isConnected());
    }

    @Test
    public void routesPacketsByFirstByte() throws Exception {
        startPaired();
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"BREAST_CONTINUE", "SLEEP_GUARD", "SYSTEM_INFO", "HEAD_ACCURATE", "HEAD_FAST",
                "MILK", "ACC_STEP", "THUMB_HEART"}) {
            filter.addAction("BLUETOOTH_" + a);
        }
        // Records each routed action; substring(10) strips the ten-character "BLUETOOTH_" prefix.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().substring(10));
            }
        }, filter);
        // One packet per leading code, then multi-piece frames of 19 and 20 bytes led by 0xFF or
        // 0x01; together they must yield exactly the eleven actions below, in order.
        for (int code : new int[] {0xFE, 0xFB, 0xEF, 0xFC, 0xFD, 0xFA, 0xAF, 0xBF, 0xCF, 0xDF, 0x11}) {
            phone.thermometer.send(code, 80, 0x0E, 0x60, 0);
        }
        pieces(19, 0xFF);
        pieces(20, 0xFF);
        pieces(19, 0x01);
        act("wait 0.5");
        assertEquals(Arrays.asList("BREAST_CONTINUE", "SLEEP_GUARD", "SYSTEM_INFO", "HEAD_ACCURATE", "HEAD_FAST", "MILK",
                "ACC_STEP", "ACC_STEP", "ACC_STEP", "ACC_STEP", "THUMB_HEART"), actions);
    }

    /** Sends four pieces of a frame, the first starting with first. */
    private void pieces(int size, int first) {
        // The first piece carries the given leading byte, the other three start with 0x01, and all
        // remaining bytes are zero.
        for (int i = 0; i < 4; i++) {
            int[] piece = new int[size];
            piece[0] = i == 0 ? first : 0x01;
            phone.thermometer.send(piece);
        }
    }

    private boolean connected() {
        // Reads the link state kept by the application, not the thermometer's own flag.
        return ((BabyApplication) RuntimeEnvironment.getApplication()).isConnect();
    }
}
