package com.solderio.egg.phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the thermometer on Robolectric's Bluetooth shadows: a UART device at {@link #ADDRESS}
 * that scans find, that accepts GATT links while switched on (an attempt made while it is off
 * waits, as a direct connection does, until it is on), and that answers the one-byte commands
 * with EF, FE and FB packets over TX notifications. Every callback reaches the app through the
 * main looper.
 */
public class Thermometer {

    public static final String ADDRESS = "C8:FD:19:00:00:01";
    private static final String NAME = "宝蛋儿";
    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final List<Integer> commands = new ArrayList<>();
    private double temperature = 36.8;
    private int posture;
    private int battery = 80;
    private long period = 5000;
    private long linkDelay;
    private boolean on = true;
    private boolean continuous;
    private boolean sleepGuard;
    private Link link;
    /** The app's newest link attempt that came while the device was off; it comes up once the device is on. */
    private Link waiting;

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            advertise();
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable continuousTick = new Runnable() {
        @Override
        public void run() {
            send(0xFE, battery, temperature() >> 8, temperature() & 0xFF);
            handler.postDelayed(this, period);
        }
    };

    private final Runnable sleepGuardTick = new Runnable() {
        @Override
        public void run() {
            send(0xFB, battery, temperature() >> 8, temperature() & 0xFF, posture);
            handler.postDelayed(this, period);
        }
    };

    private Thermometer(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Link(gatt));
        handler.post(advertising);
    }

    /** Makes the device live for the app's Bluetooth adapter; call it once the Application exists. */
    public static Thermometer install(Context context) {
        return new Thermometer(context);
    }

    public void setTemperature(double celsius) {
        temperature = celsius;
    }

    public void setPosture(int posture) {
        this.posture = posture;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setPeriod(long ms) {
        period = ms;
    }

    /** Powers the device down: the link drops and measuring stops. */
    public void switchOff() {
        on = false;
        continuous = false;
        sleepGuard = false;
        handler.removeCallbacks(continuousTick);
        handler.removeCallbacks(sleepGuardTick);
        if (link != null) {
            link.shadow.notifyDisconnection(ADDRESS);
        }
    }

    public void switchOn() {
        on = true;
        if (waiting != null) {
            waiting.comeUp();
            waiting = null;
        }
    }

    /** How long a link attempt takes to come up. */
    public void setLinkDelay(long ms) {
        linkDelay = ms;
    }

    public boolean isOn() {
        return on;
    }

    public boolean isConnected() {
        return link != null && !link.shadow.isClosed();
    }

    public boolean isContinuous() {
        return continuous;
    }

    public boolean isSleepGuard() {
        return sleepGuard;
    }

    /** Every command byte written to RX, in order. */
    public List<Integer> commands() {
        return commands;
    }

    /** Reports the device to every active LE scan while it is on. */
    public void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (!on || scanner == null) {
            return;
        }
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        byte[] record = Arrays.copyOf(new byte[] {2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, 5 + name.length);
        System.arraycopy(name, 0, record, 5, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private int temperature() {
        return (int) Math.round(temperature * 100);
    }

    private void command(int command) {
        commands.add(command);
        if (command == 0x12) {
            send(0xEF, battery, 2, 1, 0, 3);
        } else if (command == 0x03) {
            continuous = true;
            handler.removeCallbacks(continuousTick);
            continuousTick.run();
        } else if (command == 0x07) {
            continuous = false;
            handler.removeCallbacks(continuousTick);
        } else if (command == 0x0F) {
            sleepGuard = true;
            handler.removeCallbacks(sleepGuardTick);
            sleepGuardTick.run();
        } else if (command == 0x10) {
            sleepGuard = false;
            handler.removeCallbacks(sleepGuardTick);
        }
    }

    /** Notifies a packet over TX, if a link is up and the app enabled notifications on it. */
    public void send(int... packet) {
        byte[] value = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            value[i] = (byte) packet[i];
        }
        handler.post(() -> {
            if (isConnected() && link.notifying) {
                link.tx.setValue(value);
                link.app.onCharacteristicChanged(link.gatt, link.tx, value);
            }
        });
    }

    /**
     * One GATT client of the app. It takes the place of the app's callback in the shadow, so it
     * sees what the app writes, and passes each callback on to the app through the main looper.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        boolean notifying;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(tx);
            shadow.addDiscoverableService(service);
            if (on) {
                comeUp();
            } else {
                waiting = this;
            }
        }

        void comeUp() {
            handler.postDelayed(() -> {
                if (on && !shadow.isClosed()) {
                    shadow.notifyConnection(ADDRESS);
                }
            }, linkDelay);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link = this;
            } else if (link == this) {
                link = null;
            }
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CCCD)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            handler.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> app.onCharacteristicWrite(g, characteristic, status));
            if (characteristic.getUuid().equals(RX)) {
                for (byte b : characteristic.getValue()) {
                    command(b & 0xFF);
                }
            }
        }
    }
}
