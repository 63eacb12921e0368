/*
 * Dispatches EpathClient's message codes: MSG_START_ENGINE starts location, MSG_SEND_LOCATION
 * sends the current location, and MSG_LOCATION_WAIT reports a null location if the engine still
 * has none; other codes are ignored.
 */
package com.calvaza.location.epathmap;

import android.os.Handler;
import android.os.Message;

final class ClientMessageHandler extends Handler {
    final EpathClient client;

    public ClientMessageHandler(EpathClient client) {
        this.client = client;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case EpathClient.MSG_START_ENGINE:
                client.startLocation();
                break;

            case EpathClient.MSG_LOCATION_WAIT:
                // A null location tells the listener the wait ended with nothing located; once the
                // engine is located, or with no listener, nothing is sent.
                if ((client.epathLocationListener != null) && (!client.sails.isLocationFix())) {
                    client.epathLocationListener.onReceiveLocation(null);
                }
                break;

            case EpathClient.MSG_SEND_LOCATION:
                client.sendLocation();
                break;

            default:
                break;
        }
    }
}
