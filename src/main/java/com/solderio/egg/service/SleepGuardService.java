package com.solderio.egg.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.solderio.egg.AlertActivity;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.utils.CommonUtil;

/**
 * Runs while sleep guarding is on. It opens sleep guarding on the device and alerts on each
 * BLUETOOTH_SLEEP_GUARD packet (FB, battery, temperature high, low, posture) that shows the baby
 * prone (reason 4), cold (5) or with a fever (6). SleepGuardActivity clears PREF_SLEEP_GUARD and
 * sends the close command when it stops the service.
 */
public class SleepGuardService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPrefsManager.setBooleanPreference(this, "PREF_SLEEP_GUARD", true);
        final byte[] open = {0x0F};
        CommonUtil.sendSignal(this, open);
        LocalBroadcastManager.getInstance(this).registerReceiver(sleepGuardReceiver, new IntentFilter("BLUETOOTH_SLEEP_GUARD"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sleepGuardReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final BroadcastReceiver sleepGuardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] value = intent.getByteArrayExtra(BluetoothService.EXTRA_DATA);
            // Packets shorter than five bytes are dropped.
            if (value == null || value.length < 5) {
                return;
            }
            int[] decimal = CommonUtil.bytesToDecimal(value, 5);
            SharedPrefsManager.setIntegerPreference(SleepGuardService.this, "PREF_BATTERY", decimal[1]);
            // Hundredths of a degree, big-endian: 14 and 116 give 3700, which is 37.0.
            double temperature = (decimal[2] << 8 | decimal[3]) * 0.01d;

            // One packet can raise more than one reason.
            if (decimal[4] == 1) {
                alert(4);
            }
            if (temperature < 35.0d) {
                alert(5);
            }
            boolean continueOpen = SharedPrefsManager.getBooleanPreference(SleepGuardService.this, "PREF_CHEST_CONTINUE_OPEN", false);
            float max = SharedPrefsManager.getFloatPreference(SleepGuardService.this, "PREF_CHEST_CONTINUE_MAX_TEMPERATURE", 41.0F);
            if (temperature > 37.5d || (continueOpen && temperature > max)) {
                alert(6);
            }
        }
    };

    private void alert(int reason) {
        Intent intent = new Intent(this, AlertActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("reason", reason);
        startActivity(intent);
    }
}
