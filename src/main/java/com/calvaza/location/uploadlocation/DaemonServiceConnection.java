/*
 * Tracks whether a service is bound in DaemonEnv.BIND_STATE_MAP. When the connection drops, it
 * marks the service unbound and starts it again, and once DaemonEnv is initialized it rebinds with
 * this same connection.
 */
package com.calvaza.location.uploadlocation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 可以实现监控任意Service生存状态的ServiceConnection. <br/>
 */
final class DaemonServiceConnection implements ServiceConnection {


    final Class serviceClass;
    final Intent serviceIntent;

    DaemonServiceConnection(Class serviceClass, Intent serviceIntent) {
        this.serviceClass = serviceClass;
        this.serviceIntent = serviceIntent;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        DaemonEnv.BIND_STATE_MAP.put(serviceClass, true);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        DaemonEnv.BIND_STATE_MAP.put(serviceClass, false);
        DaemonEnv.startServiceSafely(serviceIntent);
        // The restart above runs regardless; rebinding is skipped until DaemonEnv is initialized,
        // since it uses sApp.
        if (!DaemonEnv.sInitialized) {
            return;
        }
        DaemonEnv.sApp.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }
}
