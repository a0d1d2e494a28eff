/*
 * Checks the home screen: each entry opens its screen and back returns home, and logging out or
 * changing the password while measurements run asks first and then stops everything. It also
 * checks that the confirm dialog's title and message follow its tag and the two running flags.
 * runningMeasurement starts with both flags set and expects three services after login;
 * assertStopped expects both flags cleared, readings emptied and one service left.
 */
package com.solderio.egg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.solderio.egg.dialog.ServiceStillRunningDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        start();
        login();
        // Parallel arrays: entry i of ids opens the screen at index i of screens.
        String[] ids = {"main_baby_info", "main_continuous", "main_sleep_guard", "main_guide", "main_setting", "main_device"};
        Class<?>[] screens = {BabyInfoActivity.class, ChestContinuousMeasureActivity.class, SleepGuardActivity.class,
                GuideActivity.class, SettingActivity.class, DeviceActivity.class};
        for (int i = 0; i < ids.length; i++) {
            act("click " + ids[i]);
            assertEquals(screens[i], phone.top().getClass());
            act("back");
            assertTrue(phone.top() instanceof MainActivity);
        }
    }

    @Test
    public void logOutStopsTheMeasurement() throws Exception {
        runningMeasurement();
        act("click 注销");
        assertTrue(screen().contains("检测到依然有连续数据测量，注销将关闭所有的连续测量，您确定注销？"));
        act("click 确定");
        assertTrue(phone.top() instanceof LoginActivity);
        assertEquals("", prefs().getString("PREF_USERNAME", null));
        assertStopped();
    }

    @Test
    public void changePasswordStopsTheMeasurement() throws Exception {
        runningMeasurement();
        act("click 修改密码", "click 确定");
        assertTrue(phone.top() instanceof ResetPasswordSecondActivity);
        assertEquals("13800000000", phone.top().getIntent().getStringExtra("RESET_PASSWORD_MOBILE"));
        assertStopped();
    }

    @Test
    public void dialogTextsFollowTagAndFlags() throws Exception {
        start();
        login();
        String logout = "检测到依然有连续数据测量，注销将关闭所有的连续测量，您确定注销？";
        String chest = "检测到正在连续测量，%s将关闭连续测量，您确定继续操作？";
        String sleep = "检测到正在守护睡眠，%s将关闭所有的连续测量，您确定继续操作？";
        // Columns are tag, title, then the message for flag values 0 to 3; MODIFY_PASSWORD and
        // ADD_CHILD show the chest message when both flags are set.
        String[][] cases = {
                {"DIALOG_LOGOUT", "确定要注销当前用户？", "", logout, logout, logout},
                {"DIALOG_MODIFY_PASSWORD", "确定要修改密码？", "", chest, sleep, chest},
                {"DIALOG_ADD_CHILD", "提示", "", chest, sleep, chest}};
        for (String[] c : cases) {
            String what = c[0].equals("DIALOG_ADD_CHILD") ? "添加孩子" : "修改密码";
            for (int flags = 0; flags < 4; flags++) {
                // Bit 0 sets the chest flag and bit 1 the sleep flag, so flags 3 sets both.
                prefs().edit().putBoolean("PREF_CHEST_CONTINUE_OPEN", (flags & 1) != 0)
                        .putBoolean("PREF_SLEEP_GUARD", (flags & 2) != 0).commit();
                new ServiceStillRunningDialog().show(phone.top().getFragmentManager(), c[0]);
                // Runs the pending show at once, so the dialog exists before it is read.
                phone.top().getFragmentManager().executePendingTransactions();
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals(c[1], text(dialog, R.id.alertTitle));
                // The action name fills %s; the logout message has no %s, so format leaves it
                // unchanged.
                assertEquals(c[0] + flags, String.format(c[2 + flags], what), text(dialog, android.R.id.message));
                dialog.dismiss();
            }
        }
    }

    private String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Logs in with a chest measurement and sleep guard running, both started by BluetoothService. */
    private void runningMeasurement() throws Exception {
        prefs().edit().putBoolean("PREF_CHEST_CONTINUE_OPEN", true).putBoolean("PREF_SLEEP_GUARD", true)
                .putString("PREF_BLUETOOTH_DATA", "36.8").commit();
        startPaired();
        login();
        assertEquals(3, services());
    }

    private void assertStopped() {
        assertFalse(prefs().getBoolean("PREF_CHEST_CONTINUE_OPEN", true));
        assertFalse(prefs().getBoolean("PREF_SLEEP_GUARD", true));
        assertEquals("", prefs().getString("PREF_BLUETOOTH_DATA", null));
        assertEquals(1, services());
    }

    private int services() {
        // getRunningServices(9) caps the list at nine, well above the three expected.
        return ((ActivityManager) phone.top().getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(9).size();
    }
}
