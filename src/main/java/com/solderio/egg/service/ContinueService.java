/*
 * Runs continuous temperature monitoring while started, fed by BLUETOOTH_BREAST_CONTINUE
 * broadcasts from BluetoothService. Each decoded packet stores the battery byte and checks the
 * temperature against stored limits. When a default child is set, the reading is also added to a
 * history preference, posted on EventManager and uploaded. Connection broadcasts drive a repeating
 * alert: a disconnect starts one every five seconds and a connect stops it. A partial wake lock
 * and a heartbeat thread last from onCreate to onDestroy, which also sends two closing bytes when
 * the link is up.
 */
package com.solderio.egg.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solderio.egg.AlertActivity;
import com.solderio.egg.app.BabyApplication;
import com.solderio.egg.manager.EventConst;
import com.solderio.egg.manager.EventManager;
import com.solderio.egg.manager.SharedPrefsManager;
import com.solderio.egg.network.RequestListener;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.request.DataService;
import com.solderio.egg.response.BaseResponse;
import com.solderio.egg.utils.CommonUtil;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ContinueService extends Service {

    /**
     * Set to the service itself in onCreate; alert and the heartbeat thread use it off the main
     * thread.
     */
    private Context context;
    private Thread chartThread;

    private Timer bluetoothAlertTimer;

    /**
     * Held for the whole life of the service so the heartbeat thread and the alert timer keep
     * running while the screen is off.
     */
    private PowerManager.WakeLock wl;

    /**
     * Assembly state for the 4-byte packet; position is reset after every packet, so each packet
     * is decoded on its own.
     */
    int position = 0;
    byte[] bufferData = new byte[4];

    /**
     * Counts of consecutive out-of-range readings; each kind resets the other, and an in-range
     * reading resets both.
     */
    private int lowTemperatureCount = 0;
    private int highTemperatureCount = 0;

    /**
     * isReConnecting makes repeated disconnect broadcasts start only one alert cycle;
     * isCyclicallyAlerting shows that bluetoothAlertTimer is live and must be cancelled.
     */
    private boolean isReConnecting = false;
    private boolean isCyclicallyAlerting = false;

    @Override
    public void onCreate() {
        context = this;

        super.onCreate();

        Log.i("ContinueService", "Service ON");
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothContinueReceiver, makeGattUpdateIntentFilter());

        // BluetoothService reads this flag on each connect and starts this service again when it
        // is true.
        SharedPrefsManager.setBooleanPreference(this, "PREF_CHEST_CONTINUE_OPEN", true);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired with no timeout, so it is held until wl.release in onDestroy.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "continueService");
        wl.acquire();
        chartThread = new Thread(new MyThread());
        chartThread.start();
    }

    @Override
    public void onDestroy() {
        Log.i("ContinueService", "Service OFF");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothContinueReceiver);

        if (isCyclicallyAlerting) {
            isCyclicallyAlerting = false;
            bluetoothAlertTimer.cancel();
        }

        bluetoothAlertTimer = null;

        if (((BabyApplication)getApplication()).isConnect()) {
            final byte[] closeContinuous= {0x07};
            final byte[] autoAdjustSampling= {0x17};

            CommonUtil.sendSignal(this, closeContinuous);
            
            // The second byte goes out 300 ms after the first, on a one-shot Timer that cancels
            // itself after running so its thread ends.
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    CommonUtil.sendSignal(ContinueService.this,autoAdjustSampling);
                    timer.cancel();
                }
            };

            timer.schedule(task, 300);
        }

        wl.release();
        // Interrupting ends the heartbeat loop through InterruptedException, whether the thread is
        // sleeping now or reaches its next sleep.
        chartThread.interrupt();
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLUETOOTH_BREAST_CONTINUE");
        intentFilter.addAction(BluetoothService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothService.ACTION_GATT_CONNECTED);
        return intentFilter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ContinueBinder();
    }

    public class ContinueBinder extends Binder {
        public ContinueService getService() {
            return ContinueService.this;
        }
    }

    private final BroadcastReceiver bluetoothContinueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("ContinueService", "response receive!");

            final String action = intent.getAction();

            if (action.equals(BluetoothService.ACTION_GATT_DISCONNECTED)) {
                if (!isReConnecting) {
                    isReConnecting = true;
                    alertCyclically(3);
                }
            } else if (action.equals(BluetoothService.ACTION_GATT_CONNECTED)) {
                // Any connect broadcast, including the one BluetoothService sends again after a
                // battery update, clears the reconnect state and stops the repeating alert.
                isReConnecting = false;
                cancelCircularAlert();
            } else if (action.equals("BLUETOOTH_BREAST_CONTINUE")) {
                byte[] value = intent.getByteArrayExtra(BluetoothService.EXTRA_DATA);

                // position is 0 at the start of each packet, bytes past the fourth are dropped,
                // and only a packet of exactly four bytes brings position to 4 and is decoded. A
                // 3-byte packet gives 3 and a 5-byte packet gives 5, and both are discarded.
                for (int i = 0; i < value.length; i++) {
                    if ((position + i) < bufferData.length) {
                        bufferData[position + i] = value[i];
                    }
                }

                position = position + value.length;

                if (position == bufferData.length) {
                    int[] decimal = CommonUtil.bytesToDecimal(bufferData,bufferData.length);
                    // Bytes 2 and 3 form a big-endian count of hundredths of a degree: values 14
                    // and 36 give 14 * 256 + 36 = 3620, which is 36.20 and is formatted below as
                    // 36.2.
                    double temperature = (decimal[2] << 8 | decimal[3]) * 0.01d;

                    // Byte 1 is stored as the battery level, in the same preference
                    // BluetoothService fills from SYSTEM_INFO packets.
                    SharedPrefsManager.setIntegerPreference(ContinueService.this, "PREF_BATTERY", decimal[1]);

                    // Locale.US keeps a dot as the decimal separator, so Float.parseFloat can read
                    // the string back. The checks use this one-decimal value, so 32.96 rounds to
                    // 33.0 and is not below the default minimum of 33.0.
                    String tempStr = String.format(Locale.US, "%.1f", temperature);

                    float max = SharedPrefsManager.getFloatPreference(ContinueService.this, "PREF_CHEST_CONTINUE_MAX_TEMPERATURE", 41.0F);
                    float min = SharedPrefsManager.getFloatPreference(ContinueService.this, "PREF_CHEST_CONTINUE_MIN_TEMPERATURE", 33.0F);

                    //需要连续3次超过极大或极小值才会报警
                    if (min > Float.parseFloat(tempStr)) {
                        lowTemperatureCount++;
                        highTemperatureCount = 0;

                        Log.i("ContinueService", "temperature too low, count = " + lowTemperatureCount);

                        // The alert fires on the third consecutive reading and again on each
                        // further one while the streak lasts; reason 1 means low, 2 high and 3 the
                        // disconnect alert.
                        if (lowTemperatureCount > 2) {
                            alert(1);
                        }
                    } else if (max < Float.parseFloat(tempStr)) {
                        highTemperatureCount++;
                        lowTemperatureCount = 0;

                        Log.i("ContinueService", "temperature too high, count = " + highTemperatureCount);

                        if (highTemperatureCount > 2) {
                            alert(2);
                        }
                    } else {
                        highTemperatureCount = 0;
                        lowTemperatureCount = 0;
                    }

                    String childId = SharedPrefsManager.getStringPreference(ContinueService.this, "PREF_DEFAULT_CHILD_ID");

                    // Storing, posting and uploading all need a default child id; without one the
                    // reading only feeds the limit checks and the battery value.
                    if (childId != null && !"".equals(childId)) {
                        try {
                            String bluetoothDataString = SharedPrefsManager.getStringPreference(ContinueService.this, "PREF_BLUETOOTH_DATA");

                            if (bluetoothDataString == null) {
                                bluetoothDataString = "";
                            }
                            StringBuilder stringBuilder = new StringBuilder(bluetoothDataString);

                            EventManager.getInstance().post(new EventConst.DataEvent().setData(tempStr));

                            // The history is one growing string of values, each followed by a
                            // semicolon, for example 36.2;36.3;.
                            stringBuilder.append(tempStr).append(";");
                            SharedPrefsManager.setStringPreference(ContinueService.this, "PREF_BLUETOOTH_DATA", stringBuilder.toString());

                            Log.i("ContinueService", "temperature send : " + stringBuilder.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Both callbacks are empty, so a failed upload is neither retried nor
                        // reported.
                        RetrofitClient.getInstance().create(DataService.class)
                                .postContinueBluetoothData(childId, tempStr)
                                .enqueue(new RequestListener<BaseResponse>() {
                                    @Override
                                    protected void onSuccess(BaseResponse data) {

                                    }

                                    @Override
                                    protected void onFailure(String message) {

                                    }
                                });
                    }
                }

                // Reset after every packet, decoded or not, so no partial data carries into the
                // next packet.
                position = 0;
            }
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, and this
     * method also runs on the alert Timer thread.
     */
    private void alert(int reason) {
        Intent intent = new Intent(context, AlertActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("reason", reason);
        context.startActivity(intent);
    }

    /**
     * Shows the alert at once and then every 5000 ms on a new Timer; a second call while a cycle
     * is running does nothing.
     */
    private void alertCyclically(final int reason) {
        if (!isCyclicallyAlerting) {
            isCyclicallyAlerting = true;
            bluetoothAlertTimer = new Timer();
            bluetoothAlertTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    alert(reason);
                }
            }, 0, 5000L);
        }
    }

    /**
     * Public so a bound client can stop the repeating alert; it does nothing when no cycle is
     * running.
     */
    public void cancelCircularAlert() {
        if (isCyclicallyAlerting) {
            isCyclicallyAlerting = false;
            bluetoothAlertTimer.cancel();
            bluetoothAlertTimer = null;
        }
    }

    public class MyThread implements Runnable {
        @Override
        public void run() {
            try {
                // Sends the first heartbeat at once and then every five minutes, reading the
                // connected flag fresh each pass and skipping passes while it is false.
                while (true) {
                    boolean isConnected = ((BabyApplication)getApplication()).isConnect();

                    if (isConnected) {
                        final byte[] heartBeat = {0x03};

                        CommonUtil.sendSignal(context, heartBeat);
                        Log.i("ContinueService","request sent");
                    }

                    Thread.sleep(60 * 5 * 1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
