/*
 * On start it shows the app version. If the device is linked, it sends a one-byte signal;
 * otherwise both device fields read as not connected. Each BLUETOOTH_SYSTEM_INFO broadcast may
 * fill the hardware and firmware fields, then triggers the server check, which runs only once the
 * app and hardware versions are both known. The receiver lives from onStart to onStop, so replies
 * are handled only while the screen is visible.
 */
package com.solderio.egg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UpdateService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.utils.CommonUtil;

/**
 * Shows the app's version, the device's hardware and firmware versions from its system info packet,
 * and the newest firmware the server knows for that hardware.
 */
public class VersionActivity extends BaseActivity {

    /**
     * The three version strings stay null until set; hardware and firmware are set together from
     * one packet.
     */
    private String appVersion;
    private String hardwareVersion;
    private String firmwareVersion;

    private final BroadcastReceiver systemInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] txValue = intent.getByteArrayExtra("UART.EXTRA_DATA");
            // Only a packet of exactly 6 bytes is read, as in SettingActivity.
            if (txValue.length == 6) {
                // Values 2 to 5 carry the versions; if they are 3, 1, 2, 5, hardware becomes
                // "3.0.0" and firmware "1.2.5", and values 0 and 1 are not read.
                int[] values = CommonUtil.bytesToDecimal(txValue, 6);
                hardwareVersion = values[2] + ".0.0";
                firmwareVersion = values[3] + "." + values[4] + "." + values[5];
                setText(R.id.version_hardware, hardwareVersion);
                setText(R.id.version_firmware, firmwareVersion);
            }
            // Runs even when the packet was not six bytes; the null check inside then skips the
            // request until a good packet arrives.
            checkFirmwareUpdate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        initBackButton();
        initTitle("版本信息");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(systemInfoReceiver, new IntentFilter("BLUETOOTH_SYSTEM_INFO"));
        // Set before the signal goes out, so appVersion is ready when the reply arrives.
        appVersion = SettingActivity.getVersionName(this);
        setText(R.id.version_app, appVersion);
        if (((BabyApplication) getApplication()).isConnect()) {
            CommonUtil.sendSignal(this, new byte[]{18});
        } else {
            setText(R.id.version_hardware, "未连接");
            setText(R.id.version_firmware, "未连接");
        }
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(systemInfoReceiver);
        super.onStop();
    }

    private void checkFirmwareUpdate() {
        if (appVersion != null && hardwareVersion != null) {
            RetrofitClient.getInstance().create(UpdateService.class).checkFirmwareUpdate(appVersion, hardwareVersion).enqueue(new RequestListener<BaseResponse>() {
                @Override
                protected void onSuccess(BaseResponse response) {
                    if (response.code.equals("200")) {
                        setText(R.id.version_newest, response.message);
                        // firmwareVersion is non-null here because it is set together with
                        // hardwareVersion, which the guard required. An exact string match with
                        // the server's newest counts as up to date.
                        setText(R.id.version_note, firmwareVersion.equals(response.message) ? "已是最新版本" : "有新固件可以更新");
                    }
                }

                @Override
                protected void onFailure(String msg) {
                    showMessage("获取固件更新失败，请检查网络");
                }
            });
        }
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
