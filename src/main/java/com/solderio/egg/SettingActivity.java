/*
 * Settings screen that links to alert, about and version screens and marks a firmware update with
 * a red dot. onStart registers a local receiver for the system info broadcast, records the app
 * version name and, if the device is connected, sends it a one-byte request. The receiver parses
 * the reply into hardware and firmware versions, then calls checkFirmwareUpdate. That method asks
 * the update service for the firmware matching the app and hardware versions and compares the
 * answer with the device's firmware. The receiver is unregistered in onStop and also before the
 * version screen opens.
 */
package com.solderio.egg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.UpdateService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.utils.CommonUtil;

public class SettingActivity extends BaseActivity {

    /**
     * Filled in onStart from the package info; checkFirmwareUpdate sends nothing while it is null.
     */
    private String appVersion;
    /**
     * Set only from a complete 6-byte reply; while null, checkFirmwareUpdate sends no request.
     */
    private String hardwareVersion;
    /**
     * Always set together with hardwareVersion, so it is non-null whenever a check request has
     * been sent.
     */
    private String firmwareVersion;

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread; only the
     * BLUETOOTH_SYSTEM_INFO action is handled.
     */
    private BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

 /*********************************************************************************************/
//处理接收到的系统信息包   6 bytes
 /*			0-1	 2  3  4  5
        	 0  7F  hard fv_1  fv_2  fv_3
/*********************************************************************************************/
            if (action.equals("BLUETOOTH_SYSTEM_INFO")) {
                Log.i("SettingActivity", "SYSTEM_INFO PACK RECEIVE");
                final byte[] txValue = intent.getByteArrayExtra("UART.EXTRA_DATA");

                // Copies at most the first 6 bytes of the payload; because pos stays 0, any bytes
                // past index 5 are dropped.
                byte[] buf_data = new byte[6];
                int pos = 0;

                for (int i = 0; i < txValue.length; i++) {
                    if (pos + i < 6)
                        buf_data[pos + i] = txValue[i];
                }
                // The versions change only when the payload is exactly 6 bytes long. Shorter or
                // longer payloads keep the earlier values, yet the update check below still runs.
                if (pos + txValue.length == 6) {
                    // Index 2 gives the hardware version and indices 3 to 5 give the firmware
                    // parts. For example, values 2, 1, 0, 3 at those indices give hardware "2.0.0"
                    // and firmware "1.0.3".
                    int[] values = CommonUtil.bytesToDecimal(buf_data, buf_data.length);
                    hardwareVersion = values[2] + ".0.0";
                    firmwareVersion = values[3] + "." + values[4] + "." + values[5];
                }
                //检查版本信息
                checkFirmwareUpdate();
             }
        }
    };

    private void checkFirmwareUpdate() {
        // Does nothing until both the app and hardware versions are known, so calls made before a
        // full reply are no-ops.
        if (appVersion != null && hardwareVersion != null) {
            UpdateService service = RetrofitClient.getInstance().create(UpdateService.class);
            service.checkFirmwareUpdate(appVersion, hardwareVersion).enqueue(new RequestListener<BaseResponse>() {
                @Override
                protected void onSuccess(BaseResponse response) {
                    if (response.code.equals("200")) {
                        //如果版本号不同则需要更新
                        if (!firmwareVersion.equals(response.message)) {
                            findViewById(R.id.red_point).setVisibility(View.VISIBLE);
                        }
                    } else if (response.code.equals("400")) {
                        Log.d("SettingActivity", "版本号不存在");
                    }
                }

                @Override
                protected void onFailure(String msg) {
                    showMessage("获取固件更新失败，请检查网络");
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initBackButton();
        initTitle("系统设定");
        findViewById(R.id.setting_alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, AlertActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.setting_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.setting_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops version broadcasts before leaving for the version screen; onStart
                // registers the receiver again on return.
                LocalBroadcastManager.getInstance(SettingActivity.this).unregisterReceiver(UARTStatusChangeReceiver);
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, VersionActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns the version name of the fixed package, or null if the lookup throws; a null name
     * keeps checkFirmwareUpdate from sending a request.
     */
    static String getVersionName(Context c) {
        String versionName = null;
        try {
            versionName = c.getPackageManager().getPackageInfo("com.solderio.egg", PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered before the request is sent, so the device's reply cannot arrive before the
        // receiver is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, new IntentFilter("BLUETOOTH_SYSTEM_INFO"));

        //发送指令，获取固件信息
        appVersion = getVersionName(this);

        // The device is asked only when connected; otherwise no reply arrives and the red dot
        // stays as it was.
        if (((BabyApplication) getApplication()).isConnect()) {
            byte[] info = {18};
            CommonUtil.sendSignal(this, info);
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart so the receiver is not called while the screen is
        // stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        super.onStop();
    }

}
