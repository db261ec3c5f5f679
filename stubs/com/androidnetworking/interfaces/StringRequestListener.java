package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/** Stand-in for Fast Android Networking's StringRequestListener. */
public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError error);
}
