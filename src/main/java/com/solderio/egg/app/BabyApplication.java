package com.solderio.egg.app;

import android.app.Application;

import com.solderio.egg.service.BluetoothService;

/**
 * Starts BluetoothService with the process and holds the device link flag that the service sets.
 */
public class BabyApplication extends Application {

    private volatile boolean connect;

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothService.Start(this);
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }
}
