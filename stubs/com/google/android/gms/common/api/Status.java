// Stand-in for Google Play services: Status (the result of a Play services call).
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    /** 0 means success, as in Play services. */
    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status(" + statusCode + ")";
    }
}
