/*
 * Application entry point that publishes itself as a static instance, starts the App addon, gives
 * it a callback that sends the device status over the socket.io singleton, and then opens that
 * connection; other classes reach the context and addon through getInstance and getApp.
 */
package com.android.devicecontrol;

import android.app.Application;

import com.android.devicecontrol.addons.App;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;

import kotlin.Unit;

/**
 * The application: starts the App addon and the connection to the management server.
 */
public class DeviceControl extends Application {

    private static DeviceControl sInstance;

    private App mApp;

    public static DeviceControl getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before connect, which reads its URL through Preferences and so through
        // getInstance; until this line runs, getInstance returns null.
        sInstance = this;
        mApp = (App) new App().init(this);
        mApp.setSendDeviceStatusFunc(() -> {
            ISocketIoImpl.INSTANCE.sendDeviceStatus();
            return Unit.INSTANCE;
        });
        ISocketIoImpl.INSTANCE.connect();
    }

    public App getApp() {
        return mApp;
    }
}
