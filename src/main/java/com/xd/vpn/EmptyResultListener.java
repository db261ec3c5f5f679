package com.xd.vpn;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

/**
 * The outcome of the request this listener is attached to is ignored; an answer only lets the
 * API host tries count from 0 again.
 */
class EmptyResultListener implements StringRequestListener {
    final ConnectionErrorTask connectionErrorTask;

    EmptyResultListener(ConnectionErrorTask connectionErrorTask) {
        this.connectionErrorTask = connectionErrorTask;
    }

    @Override
    public void onError(ANError error) {
    }

    @Override
    public void onResponse(String response) {
        connectionErrorTask.mainActivity.domainTries = 0;
    }
}
