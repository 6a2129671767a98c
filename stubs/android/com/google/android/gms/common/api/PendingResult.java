// Stand-in for Google Play services' PendingResult: the result of a call. The stand-in calls
// finish at once, so the result is already here.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * A call's result, returned by await or handed to a callback.
 */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Returns the result at once.
     */
    public R await(long time, TimeUnit unit) {
        return result;
    }

    /**
     * Calls the callback at once, on the calling thread.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
