package com.androidnetworking.error;

/** Stand-in for Fast Android Networking's ANError. */
public class ANError extends Exception {
    private final int code;
    private final String body;

    public ANError(int code, String body) {
        super(body);
        this.code = code;
        this.body = body;
    }

    /** The error body, or the reason when no answer came. */
    public String getErrorBody() {
        return body;
    }

    /** The HTTP status, 0 when no answer came. */
    public int getErrorCode() {
        return code;
    }
}
