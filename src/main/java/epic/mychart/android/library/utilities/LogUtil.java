/*
 * Writes info-level messages to the Android log under one shared tag, but only from a lazily
 * created singleton that is enabled when the self-submitted-app check passes. The second logging
 * method appends a short description of the exception carried by a call's information, or a marker
 * naming which part was null.
 */
package epic.mychart.android.library.utilities;

import android.support.annotation.NonNull;
import android.util.Log;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * A library utility class for logging, enabled only for self-submitted apps.
 */
public final class LogUtil {

    private static final String TAG = "MyChart";

    private boolean _enabled;
    private static LogUtil sLogUtil;

    private LogUtil () {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized LogUtil getInstance() {
        if (sLogUtil == null) {
            sLogUtil = new LogUtil();
            // The flag is read once, at creation, so a later change in the self-submitted check
            // never reaches this instance.
            sLogUtil._enabled = MyChartManager.isSelfSubmittedApp();
        }
        return sLogUtil;
    }

    public void i(@NonNull String message) {
        if (!_enabled) {
            return;
        }
        Log.i(TAG, message);
    }

    public void i(CallInformation callInformation, @NonNull String message) {
        if (!_enabled) {
            return;
        }
        // Each null step stops with its own suffix, so the log shows whether the call information,
        // its exception or the exception's message was missing.
        if (callInformation == null) {
            Log.i(TAG,message + " - Null Info.");
            return;
        }
        Throwable exception = callInformation.getException();
        if (exception == null) {
            Log.i(TAG,message + " - Null Exception.");
            return;
        }
        String report = exception.getMessage();
        if (report == null) {
            Log.i(TAG, message + " - Null Message.");
            return;
        }
        Log.i(TAG, message + " - Exception: " + report);
    }
}
