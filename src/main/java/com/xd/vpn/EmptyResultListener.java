package com.xd.vpn;

import a5.a_2;

import b5.f_2;

/**
 * The outcome of the request this listener is attached to is ignored; an answer only lets the
 * API host tries count from 0 again.
 */
class EmptyResultListener implements f_2 {
    final ConnectionErrorTask connectionErrorTask;

    EmptyResultListener(ConnectionErrorTask connectionErrorTask) {
        this.connectionErrorTask = connectionErrorTask;
    }

    @Override
    public void a(a_2 error) {
    }

    @Override
    public void b(String response) {
        connectionErrorTask.mainActivity.domainTries = 0;
    }
}
