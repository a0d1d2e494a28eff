package com.solderio.egg;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.solderio.egg.phone.Phone;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app through Phone, as a phone would: each test starts it with start() or
 * startPaired() and works it with script commands.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Phone phone = new Phone();

    protected void start() throws Exception {
        phone.boot();
    }

    /** Starts with the thermometer's address stored, so BluetoothService connects at once. */
    protected void startPaired() throws Exception {
        prefs().edit().putString("PREF_BLUETOOTH_MAC", com.solderio.egg.phone.Thermometer.ADDRESS).commit();
        phone.boot();
    }

    /** Logs in with the seeded account; the profile opens over the home, and its back button shows the home. */
    protected void login() throws Exception {
        act("type login_phone 13800000000", "type login_password 123456", "click 登录", "click main_header_left_button");
    }

    protected void act(String... lines) throws Exception {
        for (String line : lines) {
            phone.act(line);
        }
    }

    protected String screen() throws Exception {
        return phone.screen();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("egg_prefs", 0);
    }

    /** Whether the system lists that service of the app as running. */
    protected boolean running(Class<?> service) {
        for (ActivityManager.RunningServiceInfo i : ((ActivityManager) phone.top().getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(9)) {
            if (i.service.getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    @After
    public void shutdown() {
        phone.shutdown();
    }
}
