/*
 * Scans for Bluetooth LE devices, lists each new one once, and lets the user pick a device or
 * unbind by writing its address to preferences. The status label starts from BabyApplication's
 * link flag. It turns connected through a callback registered on the bound BluetoothService, and
 * turns disconnected on a GATT-disconnected event or on unbind. Each scan stops after ten seconds
 * through a delayed Runnable on the main Handler. onDestroy cancels that Runnable, stops the scan,
 * detaches the callback and unbinds the service.
 */
package com.solderio.egg;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.service.BluetoothService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth LE devices found in a 10-second scan. A tap stores the device's address in
 * PREF_BLUETOOTH_MAC, and BluetoothService's timer then connects to it.
 */
public class DeviceActivity extends BaseActivity {

    private TextView stateView;
    private ArrayAdapter<String> adapter;
    /**
     * Kept in step with adapter: both are appended together and never removed, so a list position
     * indexes the matching address.
     */
    private final List<String> addresses = new ArrayList<>();

    private BluetoothLeScanner scanner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothService service;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A device often reports many times in one scan, so the address check keeps one row
            // per device; a device with no name is listed under a placeholder.
            if (!addresses.contains(device.getAddress())) {
                addresses.add(device.getAddress());
                adapter.add((device.getName() == null ? "未知设备" : device.getName()) + "\n" + device.getAddress());
            }
        }
    };

    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            scanner.stopScan(scanCallback);
        }
    };

    /**
     * The callback is set once the bind completes, not in onCreate, because service is null until
     * then.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothService.BluetoothBinder) binder).getService();
            // The callback comes from a Bluetooth thread.
            service.setDeviceConnectedCallback(new BluetoothService.DeviceConnectedCallback() {
                @Override
                public void onDeviceConnected() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showState(true);
                        }
                    });
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * Only the disconnected action changes the label here and any other action is ignored; the
     * connected state arrives through the service callback instead.
     */
    public void onEvent(EventConst.BluetoothStateChangeEvent event) {
        if (event.getData().toString().equals(BluetoothService.ACTION_GATT_DISCONNECTED)) {
            showState(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        initTitle("蓝牙设备");
        initBackButton();

        stateView = (TextView) findViewById(R.id.device_state);
        showState(((BabyApplication) getApplication()).isConnect());

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.device_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPrefsManager.setStringPreference(DeviceActivity.this, "PREF_BLUETOOTH_MAC", addresses.get(position));
                showMessage("正在连接设备...");
            }
        });

        findViewById(R.id.device_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });

        findViewById(R.id.device_unbind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BluetoothService drops the link, and with no address stored its timer does not
                // connect again.
                SharedPrefsManager.setStringPreference(DeviceActivity.this, "PREF_BLUETOOTH_MAC", "");
                LocalBroadcastManager.getInstance(DeviceActivity.this).sendBroadcast(new Intent("BLUETOOTH_UNBIND"));
                showState(false);
                showMessage("已解绑");
            }
        });

        bindService(new Intent(this, BluetoothService.class), connection, BIND_AUTO_CREATE);
        // A scan starts as soon as the screen opens, before the user taps the scan button.
        scan();
    }

    private void scan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The scanner is null while Bluetooth is off.
        scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            showMessage("请先打开蓝牙");
            return;
        }
        // Cancels a pending stop from an earlier scan so it cannot cut this one short, and
        // stopping first keeps a second tap from registering the callback twice.
        handler.removeCallbacks(stopScan);
        scanner.stopScan(scanCallback);
        scanner.startScan(scanCallback);
        // 10 * 1000 = 10000 ms, so the scan runs for ten seconds unless it is restarted, which
        // resets the timer.
        handler.postDelayed(stopScan, 10 * 1000);
    }

    private void showState(boolean connected) {
        // When connected, the label shows the stored address after the connected text.
        stateView.setText(connected ? "已连接" + SharedPrefsManager.getStringPreference(this, "PREF_BLUETOOTH_MAC") : "未连接");
    }

    @Override
    protected void onDestroy() {
        // scanner is set only by scan(), and if it stayed null there is nothing to stop.
        handler.removeCallbacks(stopScan);
        if (scanner != null) {
            stopScan.run();
        }
        if (service != null) {
            // Detached before unbinding so the service stops posting to this finished screen.
            service.removeDeviceConnectedCallback();
        }
        unbindService(connection);
        super.onDestroy();
    }
}
