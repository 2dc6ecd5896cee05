/*
 * Receives messages posted to this Android Handler and routes them to the server controller:
 * found-device results go to its device callback, and any other message code is reported as
 * listener-thread completion.
 */
package com.prirotra.gloo.mdns;

import android.os.Handler;
import android.os.Message;

public class MCastListenerHandler extends Handler {
    MCastServerController serverController = null;

    public MCastListenerHandler(MCastServerController serverController) {
        this.serverController = serverController;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);

        if (message.what == MCastListenerThread.WHAT_QUERY_FOUND_DEVICES) {
            serverController.foundDeviceCallBack(message);
        }
        else if (serverController.mcastThread == null || serverController.mcastThread.messageHandler == this) {
            serverController.mcastListenerThreadComplete(message.what);
        }
    }
}
