// Stand-in for Google Play services' ConnectionResult: the reason a GoogleApiClient could not
// connect. The stand-in client always connects, so it never makes one.
package com.google.android.gms.common;

/**
 * A failed connection's error code.
 */
public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
