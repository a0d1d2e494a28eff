/*
 * Sleep guard screen: shows the Bluetooth connection state, explains the feature, and lets the
 * user start or stop a background guard service with a slide bar. On creation the saved
 * PREF_SLEEP_GUARD flag decides whether the service is started and the bar is drawn as on. Sliding
 * to the end starts the service after an optional background-whitelist notice. Sliding back stops
 * the service, clears the flag and sends the device a one-byte command. A touch filter blocks the
 * bar unless the device is connected or the guard is already on, and onEvent updates the battery
 * icon when the connection changes.
 */
package com.solderio.egg;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.SleepGuardService;
import com.solderio.egg.utils.CommonUtil;
import com.solderio.egg.utils.UIUtils;
import com.solderio.egg.view.SlideToUnlock;

public class SleepGuardActivity extends BaseActivity {

    /**
     * Shows connection state; updated through showPower both at creation and from onEvent.
     */
    private ImageView batteryView;
    /**
     * Recomputed on every touch of the bar, so its starting value never decides anything.
     */
    private boolean canSlide = false;
    private SlideToUnlock unlockBar;

    //监听蓝牙连接状态，并作出界面更新
    public void onEvent(EventConst.BluetoothStateChangeEvent event) {
        // The event data is compared as a string, and any action other than the two below leaves
        // the icon unchanged.
        String action = event.getData().toString();
        if (action.equals("UART.ACTION_GATT_CONNECTED"))
            showPower(batteryView, true);
        else if (action.equals("UART.ACTION_GATT_DISCONNECTED"))
            showPower(batteryView, false);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_guard);
        batteryView = (ImageView) findViewById(R.id.sleep_battery);
        // Starts with the disconnected icon; showPower below then applies the real state.
        batteryView.setBackgroundResource(R.drawable.icon_bluetooth_break);
        unlockBar = (SlideToUnlock) findViewById(R.id.sleepguard_lock);

        UIUtils.setStatusBarColor(this, R.color.back_dark_green);

        //初始化时判断蓝牙连接状态，更新界面
        boolean connected = ((BabyApplication) getApplication()).isConnect();
        showPower(batteryView, connected);

        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(SleepGuardActivity.this, "睡眠守护", R.drawable.icon_help_06, "睡眠守护功能的使用方法：将宝蛋儿硬件与磁扣配合，夹住衣服，固定在胸前或者腹部，测温探头面贴附皮肤，为宝宝盖上被子，在APP页面滑动开始守护滑块。" +
                        "当宝宝翻身趴睡时，或者被子被蹬开使得温度降低到会使得宝宝着凉的程度时，或者宝宝体表温度过高时（意味着发烧了），APP端将发出报警提醒，便于及时处理。");
            }
        };

        findViewById(R.id.sleep_right_button).setOnClickListener(onclick);
        findViewById(R.id.sleep_help).setOnClickListener(onclick);

        //读取睡眠守护开启状态
        boolean shouldOpen = SharedPrefsManager.getBooleanPreference(this, "PREF_SLEEP_GUARD", false);
        // Flag on means the guard was running, so the service is started again and the bar is
        // drawn at progress 100 with the same texts that onUnlock sets.
        if (shouldOpen) {
            Intent intent = new Intent(this, SleepGuardService.class);
            startService(intent);
            unlockBar.seekbar.setProgress(100);
            unlockBar.setLeftViewText("滑动结束测量");
            unlockBar.setRightViewText("");

        } else {
            // Progress 0 with the start hint matches the texts that onLock sets.
            unlockBar.seekbar.setProgress(0);
            unlockBar.setLeftViewText("");
            unlockBar.setRightViewText("滑动开始测量");

        }

        unlockBar.setOnUnlockListener(new SlideToUnlock.OnUnlockListener() {
            @Override
            public void onUnlock() {
                unlockBar.setLeftViewText("滑动结束测量");
                unlockBar.setRightViewText("");

                // 每次开启睡眠守护之前都判断是否需要显示提示
                boolean isShowAlert = SharedPrefsManager.getBooleanPreference(
                        SleepGuardActivity.this, "PREF_NO_MORE_SHOW_SLEEP", true);

                Log.d("SleepGuardActivity", "isShowAlert = " + isShowAlert);

                if (isShowAlert) {
                    AlertDialog dialog = new AlertDialog.Builder(SleepGuardActivity.this).setTitle("重要提示")
                            .setMessage("请将宝蛋儿APP加入手机后台白名单，并确保手机没有处于省电模式，否则将无法持续监测")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).setView(R.layout.no_more_show).create();
                    dialog.show();
                    // The checkbox belongs to the custom view set on the dialog and is looked up
                    // only after show. If it is not found, the notice keeps appearing on every
                    // start.
                    CheckBox checkBox = (CheckBox) dialog.getWindow().findViewById(R.id.no_more_show);
                    if (checkBox != null) {
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                                Log.d("SleepGuardActivity", "onCheckedChanged isCheck = " + isCheck);
                                SharedPrefsManager.setBooleanPreference(
                                        SleepGuardActivity.this, "PREF_NO_MORE_SHOW_SLEEP", !isCheck);
                            }
                        });
                    } else {
                        Log.d("SleepGuardActivity", "findviewbyid null");
                    }
                }

                // The service starts whether or not the notice was shown, without waiting for the
                // dialog to be confirmed.
                Intent intent = new Intent(SleepGuardActivity.this, SleepGuardService.class);
                startService(intent);
            }

            @Override
            public void onLock() {
                unlockBar.setLeftViewText("");
                unlockBar.setRightViewText("滑动开始测量");

                // 收到关闭睡眠守护，判断此时是否已经启动睡眠守护的服务或仍保存着开启状态（服务可能已被系统结束），如果有，则结束服务，清除状态
                if (isSleepGuardServiceRunning() || SharedPrefsManager.getBooleanPreference(SleepGuardActivity.this, "PREF_SLEEP_GUARD", false)) {
                    Intent intent = new Intent(SleepGuardActivity.this, SleepGuardService.class);
                    stopService(intent);
                    SharedPrefsManager.setBooleanPreference(SleepGuardActivity.this, "PREF_SLEEP_GUARD", false);
                    //发送指令关闭睡眠守护
                    byte[] sleep = {16};
                    // Sent only when one of the checks above holds, so sliding back while the
                    // guard is already off sends nothing to the device.
                    CommonUtil.sendSignal(SleepGuardActivity.this, sleep);
                }
            }
        });

        unlockBar.seekbar.setThumb(getResources().getDrawable(R.drawable.slide_button));

        unlockBar.seekbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The application object is read again on every touch, so a connection made after
                // creation is picked up.
                boolean bluetoothDeviceIsConnect = ((BabyApplication) getApplicationContext()).isConnect();
                boolean sleepGuardOpen = SharedPrefsManager.getBooleanPreference(SleepGuardActivity.this, "PREF_SLEEP_GUARD", false);
                // Sliding is allowed when connected, or when the guard is already on so it can be
                // switched off without the device.
                if (bluetoothDeviceIsConnect) {
                    canSlide = true;
                } else if (sleepGuardOpen) {
                    canSlide = true;
                } else {
                    canSlide = false;
                }

                // While blocked, down, move and up are all consumed so the thumb never moves, and
                // only up shows the toast, giving one message per tap. Other actions, such as
                // cancel, fall through to the bar.
                if (canSlide == false && event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                } else if (!canSlide && event.getAction() == MotionEvent.ACTION_UP) {
                    Toast.makeText(SleepGuardActivity.this, "蓝牙设备未连接", Toast.LENGTH_SHORT).show();
                    return true;
                } else if (!canSlide && event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }

                return false;
            }
        });


    }

    //查看当前是否有执行睡眠守护的服务
    private boolean isSleepGuardServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running service, and matching uses the full class name
        // of SleepGuardService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.solderio.egg.service.SleepGuardService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics session covers only the time this
        // screen is in front.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        AVAnalytics.onPause(this);
        super.onPause();
    }
}
