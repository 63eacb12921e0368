/*
 * Timer task that, on each run, starts and may bind DaemonEnv's configured service class.
 */
package com.calvaza.location.uploadlocation;

import java.util.TimerTask;

/**
 * 定时检查Service的定时任务. <br/>
 */
final class ServiceRestartTask extends TimerTask {

    @Override
    public void run() {
        DaemonEnv.startServiceMayBind(DaemonEnv.sServiceClass);
    }

}
