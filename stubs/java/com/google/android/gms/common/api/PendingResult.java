// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api.PendingResult):
// holds a result that is already known and hands it to the callback on the main thread, as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R _result;

    public PendingResult(R result) {
        _result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(_result);
            }
        });
    }
}
