/*
 * Keeps one BLE link to the device whose address is stored under PREF_BLUETOOTH_MAC, and relays
 * its traffic over LocalBroadcastManager. onCreate connects and starts a five-second reconnect
 * timer. The GATT callback then discovers services, sets the application-wide connected flag and
 * enables notifications on TX_CHAR_UUID. After that it either calls a registered
 * DeviceConnectedCallback or sends a one-byte request. Incoming packets go through
 * processBlueToothData, which rebuilds long frames or routes short packets by their first byte
 * into named broadcasts; outgoing bytes arrive as BLUETOOTH_SEND broadcasts and are written to
 * RX_CHAR_UUID. The bluetoothGatt field is shared by the timer thread and the GATT callbacks, and
 * is null when no connection attempt is open.
 */
package com.solderio.egg.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.utils.CommonUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothService extends Service {

    /**
     * These actions carry no extras, and ACTION_GATT_CONNECTED is sent again after a battery
     * update so listeners refresh. EXTRA_DATA is the key under which every data broadcast puts its
     * packet bytes, and ContinueService reads it.
     */
    public final static String ACTION_GATT_CONNECTED = "UART.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "UART.ACTION_GATT_DISCONNECTED";
    public final static String EXTRA_DATA = "UART.EXTRA_DATA";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothGatt bluetoothGatt;

    /**
     * First-byte codes that choose the broadcast action in processBlueToothData. START_BYTE only
     * opens a long frame, while the others tag packets of 15 bytes or fewer; four different codes
     * all map to BLUETOOTH_ACC_STEP.
     */
    private static final byte START_BYTE = (byte) 0xFF;
    private static final byte ACC_STEP_CODE_D= (byte) 0xCF;
    private static final byte ACC_STEP_CODE_C= (byte) 0xDF;
    private static final byte HEAD_ACCURATE_CODE= (byte) 0xFC;
    private static final byte BREAST_CONTINUE_CODE= (byte) 0xFE;
    private static final byte HEAD_FAST_CODE= (byte) 0xFD;
    private static final byte SLEEP_GUARD_CODE = (byte) 0xFB;
    private static final byte MILK_CODE = (byte) 0xFA;
    private static final byte SYSTEM_INFO_CODE = (byte) 0xEF;
    private static final byte ACC_STEP_CODE_A= (byte) 0xAF;
    private static final byte ACC_STEP_CODE_B= (byte) 0xBF;

    /**
     * State for rebuilding long frames: position counts the bytes received for the frame in
     * progress, and bufferData holds them until all 76 have arrived. Both are used only inside
     * processBlueToothData.
     */
    private int position = 0;
    private byte[] bufferData = new byte[76];

    private static final String TAG = BluetoothService.class.getSimpleName();

    /**
     * CCCD is the standard Client Characteristic Configuration descriptor, which must be written
     * to turn notifications on. The other three name the service, the characteristic that
     * writeRXCharacteristic writes to, and the one whose notifications are parsed.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Runs the reconnect task and is cancelled in onDestroy; a cancelled Timer cannot take new
     * tasks.
     */
    private Timer timer = new Timer();
    /**
     * Optional hook set by a bound client; when set, it replaces the default one-byte request sent
     * after notifications are enabled.
     */
    private DeviceConnectedCallback deviceConnectedCallback;

    /**
     * Returned from onBind so a bound component can call the public methods, such as gattConnect
     * or setDeviceConnectedCallback, directly.
     */
    public class BluetoothBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public static void Start(Context ctx) {
        Intent i = new Intent(ctx, BluetoothService.class);
        ctx.startService(i);
    }

    public static void Stop(Context ctx) {
        Intent i = new Intent(ctx, BluetoothService.class);
        ctx.stopService(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BluetoothBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before the adapter check, so BLUETOOTH_SEND and BLUETOOTH_UNBIND are still
        // handled with no adapter; they then only log, because bluetoothGatt stays null.
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothCommandReceiver, bluetoothDataIntentFilter());

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter != null) {
            // The enable request is asynchronous, and its result is not awaited before the connect
            // below; if that attempt ends, the timer retries it.
            bluetoothAdapter.enable();
            String bluetoothMac = SharedPrefsManager.getStringPreference(this, "PREF_BLUETOOTH_MAC");

            if (bluetoothMac != null && !bluetoothMac.equals("")) {
                // Called before the timer is scheduled, so the task's first, immediate run already
                // sees bluetoothGatt set and does not open a second attempt.
                gattConnect(bluetoothMac);
            }

            //定时检测蓝牙连接状态
            timer.schedule(task, 0, 5 * 1000);
        } else {
            // With no adapter no timer is scheduled, so this instance never connects or
            // reconnects.
            Toast.makeText(this,"您的设备不支持蓝牙4.0，不能连接蓝牙设备",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the flag kept on the application object. The GATT callback sets it true after
     * discovery succeeds and false on disconnect, and ContinueService reads the same flag.
     */
    public boolean isConnect() {
        return ((BabyApplication)getApplication()).isConnect();
    }

    /**
     * Closes any previous client before opening a new one, so only one BluetoothGatt is held at a
     * time. autoConnect is false, so the system does not retry a failed attempt; the five-second
     * timer task retries once the attempt has ended.
     */
    public void gattConnect(String address) {
        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);

        if (remoteDevice == null) {
            Log.e(TAG, "get remote device failed!");
        } else {
            if(bluetoothGatt != null) {
                bluetoothGatt.close();
            }

            // The returned client is stored at once, so the timer treats an attempt as open until
            // onConnectionStateChange reports a disconnect and clears the field.
            bluetoothGatt = remoteDevice.connectGatt(this, false, mGattCallback);
        }
    }

    public void gattDisconnect() {
        if (bluetoothGatt != null) {
            // Only asks for the disconnect; the close and the clearing of the field happen in
            // onConnectionStateChange when STATE_DISCONNECTED arrives.
            bluetoothGatt.disconnect();
        } else {
            Log.e(TAG, "bluetoothGatt is null");
        }
    }

    /**
     * Called from onServicesDiscovered after discovery succeeds. Both steps are needed:
     * setCharacteristicNotification only turns on local delivery to onCharacteristicChanged, and
     * writing ENABLE_NOTIFICATION_VALUE to the CCCD asks the device to send. That write's
     * completion arrives as onDescriptorWrite.
     */
    public void enableTXNotification()
    {
        BluetoothGattService RxService = bluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null)
        {
            Log.e(TAG, "Rx service not found!");
            return;
        }

        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null)
        {
            Log.e(TAG, "Rx charateristic not found!");
            return;
        }

        bluetoothGatt.setCharacteristicNotification(TxChar, true);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Entry point for outgoing bytes, reached through the BLUETOOTH_SEND broadcast or a bound
     * client. If the client, service or characteristic is missing, it only logs and drops the
     * bytes. A true result from writeCharacteristic means the write was started, not that the
     * device acknowledged it.
     */
    public void writeRXCharacteristic(byte[] value) {
        if (bluetoothGatt == null) {
            Log.e(TAG, "bluetoothGatt is null");
            return;
        }
        BluetoothGattService RxService = bluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            Log.e(TAG, "Rx service not found! in writeRxChar");
            return;
        }

        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            Log.e(TAG, "Rx charateristic not found!");
            return;
        }

        RxChar.setValue(value);

        if (bluetoothGatt.writeCharacteristic(RxChar)) {
            Log.i(TAG, "write characteristic success");
        } else {
            Log.e(TAG, "write characteristic failed");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        // The disconnect is asynchronous, so the callback closes the client later. Cancelling the
        // timer stops it from opening the link again.
        gattDisconnect();
        timer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothCommandReceiver);
    }

    /**
     * These callbacks run on a background thread, not the main thread, so they touch bluetoothGatt
     * at the same time as the timer thread may.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A connection reported with a non-success status is ignored. The connected flag is
            // set only later, in onServicesDiscovered, so the app treats the link as down until
            // discovery succeeds.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // The discovery result arrives in onServicesDiscovered, which sets the connected
                // flag and enables notifications.
                gatt.discoverServices();
                Log.i(TAG,"蓝牙连接");

                // These preferences record which monitoring services were running, and each
                // successful connect starts them again; startService on a service that is already
                // running only delivers another start command.
                boolean inBreast = SharedPrefsManager.getBooleanPreference(BluetoothService.this, "PREF_CHEST_CONTINUE_OPEN", false);
                boolean sleepService = SharedPrefsManager.getBooleanPreference(BluetoothService.this, "PREF_SLEEP_GUARD", false);

                if (inBreast) {
                    Intent continueService = new Intent(BluetoothService.this, ContinueService.class);
                    startService(continueService);
                }

                if (sleepService) {
                    Intent sleepGuardService = new Intent(BluetoothService.this, SleepGuardService.class);
                    startService(sleepGuardService);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ((BabyApplication)getApplication()).setConnect(false);
                // Closing and nulling here frees the client and lets the timer task's
                // bluetoothGatt == null check pass, so a reconnect is tried within five seconds.
                // The disconnect broadcast starts ContinueService's repeating alert.
                gatt.close();
                bluetoothGatt = null;
                sendBluetoothStatusBroadcast(ACTION_GATT_DISCONNECTED);
                Log.i(TAG,"蓝牙断开! status = " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("BluetoothService", "ServicesDiscovered");

            // A failed discovery does nothing: the flag stays false while bluetoothGatt stays set,
            // so the timer does not reconnect until a disconnect clears the field.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ((BabyApplication)getApplication()).setConnect(true);
                sendBluetoothStatusBroadcast(ACTION_GATT_CONNECTED);
                enableTXNotification();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Read results and notifications go through the same parser.
                processBlueToothData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            processBlueToothData(characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Registered on every descriptor write, whatever its status. bluetoothDataReceiver
            // unregisters itself after its first SYSTEM_INFO packet that carries data, so it
            // handles one such packet per registration.
            LocalBroadcastManager.getInstance(BluetoothService.this).registerReceiver(bluetoothDataReceiver, new IntentFilter("BLUETOOTH_SYSTEM_INFO"));

            // A bound client's callback takes over the step after connecting; otherwise the byte
            // 0x12 goes out through CommonUtil.sendSignal, which the log calls a battery refresh.
            if (deviceConnectedCallback != null) {
                deviceConnectedCallback.onDeviceConnected();
            } else {
                byte[] start = {0x12};
                CommonUtil.sendSignal(BluetoothService.this,start);

                Log.i("BluetoothService", "refresh battery send");
            }

            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };

    private final BroadcastReceiver bluetoothCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The filter from bluetoothDataIntentFilter lets in only these two actions, so action
            // is never null here.
            if (action.equals("BLUETOOTH_SEND")) {
                byte[] value = intent.getByteArrayExtra("BLUETOOTH_EXTRA");
                writeRXCharacteristic(value);
            } else if (action.equals("BLUETOOTH_UNBIND")) {
                gattDisconnect();
            }
        }
    };

    private BroadcastReceiver bluetoothDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i("BluetoothService", "bluetoothData received");

            if (action.equals("BLUETOOTH_SYSTEM_INFO")) {
                byte[] value = intent.getByteArrayExtra(EXTRA_DATA);

                if (value != null) {
                    // value[1] is a signed byte, so this equals (int) value[1]: 0x50 gives 80, and
                    // bytes 0x80 to 0xFF give negative numbers. The packet needs at least two
                    // bytes.
                    int battery = Integer.parseInt(Byte.toString(value[1]));
                    SharedPrefsManager.setIntegerPreference(BluetoothService.this, "PREF_BATTERY", battery);

                    sendBluetoothStatusBroadcast(ACTION_GATT_CONNECTED);//发送广播，刷新battery
                    Log.i("BluetoothService", "battery refresh! battery = " + battery);

                    // After this, later SYSTEM_INFO packets no longer update the stored battery
                    // through this receiver until the next descriptor write registers it again.
                    LocalBroadcastManager.getInstance(BluetoothService.this).unregisterReceiver(bluetoothDataReceiver);
                } else {
                    Log.e("BluetoothService", "request received. But data is null.");
                }
            }
        }
    };

    private static IntentFilter bluetoothDataIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLUETOOTH_SEND");
        intentFilter.addAction("BLUETOOTH_UNBIND");
        return intentFilter;
    }

    private void sendBluetoothStatusBroadcast(String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * processBlueToothData passes a clone of its reused frame buffer for long frames, and the
     * packet array itself for short packets.
     */
    private void sendBluetoothDataBroadcast(String intentStr, byte[] value) {
        final Intent intent = new Intent(intentStr);
        intent.putExtra(EXTRA_DATA, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs every five seconds from onCreate and reconnects when an address is stored, the
     * application flag says disconnected and no attempt is still open.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            String btMac = SharedPrefsManager.getStringPreference(BluetoothService.this, "PREF_BLUETOOTH_MAC");

            if (btMac != null && !btMac.equals("") && !isConnect() && bluetoothGatt == null) {
                gattConnect(btMac);
            }
        }
    };

    /**
     * Packets longer than 15 bytes are treated as slices of a 76-byte frame. Shorter ones are
     * complete messages routed by their first byte, and unknown codes are dropped. value[0] is
     * read before the length test, so the packet must not be empty.
     */
    private void processBlueToothData(byte[] value) {
        byte firstByte = value[0];

        if (value.length > 15) {

            // A frame starts only with a long packet that begins with START_BYTE; once started,
            // later long packets are appended whatever their first byte. Long packets that arrive
            // while position is 0 and start with another byte are discarded.
            if (position != 0 || firstByte == START_BYTE) {
                for (int i = 0; i < value.length; i++) {
                    // The bounds check keeps an overshooting slice from writing past the buffer;
                    // its extra bytes are dropped.
                    if ((position + i) < bufferData.length) {
                        bufferData[position + i] = value[i];
                    }
                }

                // position counts every byte received, not only the stored ones. With 19-byte
                // slices it goes 19, 38, 57, 76 and the frame is broadcast. With 20-byte slices it
                // goes 20, 40, 60, 80, passes 76, and the partial frame is thrown away without a
                // broadcast.
                position = position + value.length;

                if (position == bufferData.length) {
                    // A clone is broadcast because bufferData is filled again by the next frame.
                    sendBluetoothDataBroadcast("BLUETOOTH_THUMB_HEART", bufferData.clone());
                    position = 0;
                } else if (position > bufferData.length) {
                    position = 0;
                }
            }
        } else {
            if (firstByte == HEAD_ACCURATE_CODE) {
                sendBluetoothDataBroadcast("BLUETOOTH_HEAD_ACCURATE", value);
            } else if (firstByte == BREAST_CONTINUE_CODE) {
                sendBluetoothDataBroadcast("BLUETOOTH_BREAST_CONTINUE", value);
            } else if (firstByte == HEAD_FAST_CODE) {
                sendBluetoothDataBroadcast("BLUETOOTH_HEAD_FAST", value);
            } else if (firstByte == SLEEP_GUARD_CODE) {
                sendBluetoothDataBroadcast("BLUETOOTH_SLEEP_GUARD", value);
            } else if (firstByte == MILK_CODE) {
                sendBluetoothDataBroadcast("BLUETOOTH_MILK", value);
            } else if (firstByte == SYSTEM_INFO_CODE) {
                sendBluetoothDataBroadcast("BLUETOOTH_SYSTEM_INFO", value);
            } else if (firstByte == ACC_STEP_CODE_A || firstByte == ACC_STEP_CODE_B || firstByte == ACC_STEP_CODE_D || firstByte == ACC_STEP_CODE_C) {
                Log.d(TAG, "data package receivce");
                sendBluetoothDataBroadcast("BLUETOOTH_ACC_STEP", value);
            }
        }
    }

    /**
     * Replaces any earlier callback, which is then invoked on the GATT callback thread from
     * onDescriptorWrite.
     */
    public void setDeviceConnectedCallback(DeviceConnectedCallback deviceConnectedCallback) {
        this.deviceConnectedCallback = deviceConnectedCallback;
    }

    /**
     * After removal, the next connection sends the default 0x12 request instead.
     */
    public void removeDeviceConnectedCallback() {
        deviceConnectedCallback = null;
    }

    public interface DeviceConnectedCallback {
        void onDeviceConnected();
    }
}
