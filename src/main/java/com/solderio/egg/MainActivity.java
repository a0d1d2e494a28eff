/*
 * Wires each home button either to open a screen or to show a ServiceStillRunningDialog tagged
 * with the action it confirms. A confirmed action turns off the continuous and sleep-guard flags,
 * clears the stored Bluetooth data and stops both services. It then either logs out to a fresh
 * login task or opens the password reset for the stored username.
 */
package com.solderio.egg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solderio.egg.dialog.ServiceStillRunningDialog;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.ContinueService;
import com.solderio.egg.service.SleepGuardService;

/**
 * Home screen opened after login. Log out and change password are confirmed first, and either one
 * stops both guard services.
 */
public class MainActivity extends BaseActivity implements ServiceStillRunningDialog.ServiceSRDialogBtnClickListner {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initTitle("宝蛋儿");

        open(R.id.main_baby_info, BabyInfoActivity.class);
        open(R.id.main_continuous, ChestContinuousMeasureActivity.class);
        open(R.id.main_sleep_guard, SleepGuardActivity.class);
        open(R.id.main_guide, GuideActivity.class);
        open(R.id.main_setting, SettingActivity.class);
        open(R.id.main_device, DeviceActivity.class);
        confirm(R.id.main_logout, "DIALOG_LOGOUT");
        confirm(R.id.main_modify_password, "DIALOG_MODIFY_PASSWORD");
    }

    /**
     * Each tap starts a new instance of cls on top of home.
     */
    private void open(int id, final Class<?> cls) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, cls));
            }
        });
    }

    /**
     * The tag is the string that onPositiveBtnClick compares against dialogCaller.
     */
    private void confirm(int id, final String tag) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ServiceStillRunningDialog().show(getFragmentManager(), tag);
            }
        });
    }

    /**
     * Cancel does nothing, so services and flags stay as they were.
     */
    @Override
    public void onNegativeBtnClick(String dialogCaller) {

    }

    @Override
    public void onPositiveBtnClick(String dialogCaller) {
        SharedPrefsManager.setBooleanPreference(this, "PREF_CHEST_CONTINUE_OPEN", false);
        SharedPrefsManager.setBooleanPreference(this, "PREF_SLEEP_GUARD", false);
        SharedPrefsManager.setStringPreference(this, "PREF_BLUETOOTH_DATA", "");
        stopService(new Intent(this, ContinueService.class));
        stopService(new Intent(this, SleepGuardService.class));

        if (dialogCaller.equals("DIALOG_LOGOUT")) {
            SharedPrefsManager.setStringPreference(this, "PREF_USERNAME", "");
            Intent intent = new Intent(this, LoginActivity.class);
            // CLEAR_TASK with NEW_TASK empties the whole back stack, so Back from login cannot
            // reach any signed-in screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // Any tag other than DIALOG_LOGOUT lands here, and home stays open beneath the reset
            // screen.
            ResetPasswordSecondActivity.Start(this, SharedPrefsManager.getStringPreference(this, "PREF_USERNAME"));
        }
    }
}
