/*
 * Bridges the SAILS finish callback to EpathClient: success posts MSG_START_ENGINE to the client's
 * handler, so startLocation runs when that handler processes it; a failure does nothing.
 */
package com.calvaza.location.epathmap;

import com.fenrovia.engine.SAILS;

final class ClientFinishListener implements SAILS.OnFinishCallback {
    final EpathClient client;

    ClientFinishListener(EpathClient client) {
        this.client = client;
    }

    @Override
    public final void onSuccess(String result) {
        client.handler.sendEmptyMessage(EpathClient.MSG_START_ENGINE);
    }

    @Override
    public final void onFailed(String msg) {
    }
}
