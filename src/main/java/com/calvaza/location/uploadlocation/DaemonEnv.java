package com.calvaza.location.uploadlocation;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a service alive: starts it, binds it so a lost connection starts it again, and starts it
 * again on a timer.
 */
public final class DaemonEnv {
    /**
     * Period of ServiceRestartTask, in milliseconds.
     */
    static final long WAKE_UP_INTERVAL = 60 * 1000;

    static final Map<Class, Boolean> BIND_STATE_MAP = new ConcurrentHashMap<>();
    static boolean sInitialized;
    static Context sApp;
    static Class sServiceClass;
    private static Timer sTimer;

    private DaemonEnv() {
    }

    /**
     * Keeps the context and the service class; the restart timer is scheduled on the first call
     * only.
     */
    public static void initialize(Context app, Class serviceClass) {
        sApp = app;
        sServiceClass = serviceClass;
        sInitialized = true;
        if (sTimer == null) {
            sTimer = new Timer(true);
            sTimer.schedule(new ServiceRestartTask(), WAKE_UP_INTERVAL, WAKE_UP_INTERVAL);
        }
    }

    /**
     * Starts the service, then binds it unless it is bound already. Does nothing before
     * initialize.
     */
    public static void startServiceMayBind(Class serviceClass) {
        if (!sInitialized) {
            return;
        }
        Intent intent = new Intent(sApp, serviceClass);
        startServiceSafely(intent);
        if (!Boolean.TRUE.equals(BIND_STATE_MAP.get(serviceClass))) {
            sApp.bindService(intent, new DaemonServiceConnection(serviceClass, intent), Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The system may refuse to start a service while the app is in the background; that start is
     * dropped and the timer tries again.
     */
    static void startServiceSafely(Intent intent) {
        if (!sInitialized) {
            return;
        }
        try {
            sApp.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
