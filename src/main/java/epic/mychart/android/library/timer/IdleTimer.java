package epic.mychart.android.library.timer;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * A timer object that will wait for a specified period of time, then logout the session.
 */
public final class IdleTimer {

    /**
     * Every public method except initialize and setTimeoutDuration takes this lock.
     */
    private static final Object IDLE_TIMER_LOCK = new Object();
    //Extra timeout listeners.
    private static final List<WPAPIIdleTimer.IWPOnIdleTimeoutListener> EXTRA_LISTENERS = new ArrayList<>();

    private static boolean sInitialized = false;
    /**
     * This is true by default, so calls made before initialize act as if the timer is enabled.
     * Once it is false, every public method returns early, or returns false.
     */
    private static boolean sTimerOn = true;

    /**
     * This is true until startTimer runs, and true again after stopTimer. resetTimer restarts the
     * countdown only while this is false.
     */
    private static boolean sTimerStopped = true;

    /**
     * onFinish sets this when no default listener is registered, so the next checkIdleTimeout
     * still reports the timeout.
     */
    private static boolean sLogout = false;
    /**
     * This stays zero until setTimeoutDuration is called. With zero, CountDownTimer.start calls
     * onFinish at once.
     */
    private static long sTimeoutDuration = 0;
    /**
     * This is an elapsedRealtime mark, so the idle time keeps counting while the device sleeps.
     */
    private static long sTimeReset;

    private static WPAPIIdleTimer.IWPOnIdleTimeoutListener sDefaultListener;

    // So we can cancel the timer if necessary.
    private static CountDownTimer sCountDownTimer = null;

    private IdleTimer() {}

    /**
     * Initialize the timer based upon the default branding values.
     * @param context the android context for retrieving boolean values from the resources.
     */
    public static void initialize(@NonNull Context context) {
        // Only the first call reads the resource. Later calls keep the first value, even when
        // given another context.
        if (sInitialized) {
            return;
        }
        sTimerOn = context.getResources().getBoolean(R.bool.Branding_Enable_Idle_Timer);
        sInitialized = true;
    }

    /**
     * Start the timer or resume it from a stopped state. If a timer is already running, it will be reset.
     */
    public static void startTimer() {
        synchronized (IDLE_TIMER_LOCK) {

            if (!sTimerOn) {
                return;
            }

            if (!sTimerStopped && sCountDownTimer != null) {
                // If the timer is running and we've called startTimer externally, cancel the timer
                // and restart it.
                sCountDownTimer.cancel();
                sCountDownTimer = null;
            }

            // The timer is non-null here only when called from resetTimer. That path cancels the
            // timer and marks it stopped, so the same instance is restarted.
            if (sCountDownTimer == null) {
                // The tick interval equals the duration, so only onFinish does work. For example,
                // a 900000 ms timeout uses 900000 for both.
                sCountDownTimer = new CountDownTimer(sTimeoutDuration, sTimeoutDuration) {
                    @Override
                    public void onTick(long millisUntilFinished) { }

                    @Override
                    public void onFinish() {
                        // Extra listeners always run before the default listener or the logout
                        // flag.
                        for (WPAPIIdleTimer.IWPOnIdleTimeoutListener listener : EXTRA_LISTENERS) {
                            listener.onIdleTimeout();
                        }

                        // Logout if we have a default listener.
                        if (sDefaultListener != null) {
                            sDefaultListener.onIdleTimeout();
                        }
                        else {
                            sLogout = true;
                        }
                    }
                };
            }

            sTimerStopped = false;
            // checkIdleTimeout also measures from this mark. With 900000 ms and a start at t=1000,
            // a check at t=901001 reports a timeout even if onFinish has not run yet.
            sTimeReset = SystemClock.elapsedRealtime();
            sCountDownTimer.start();
        }
    }

    /**
     * Stop and reset the timer.
     */
    public static void stopTimer() {
        synchronized (IDLE_TIMER_LOCK) {
            if (!sTimerOn) {
                return;
            }
            sTimerStopped = true;
            if (sCountDownTimer != null) {
                sCountDownTimer.cancel();
                sCountDownTimer = null;
            }
        }
    }

    /**
     * Register the idle timeout listener.
     * This method sets the listener as the default listener, replacing any previously registered one.
     * @param sDefaultListener the default timeout listener.
     */
    public static void registerDefaultTimeoutListener(@NonNull WPAPIIdleTimer.IWPOnIdleTimeoutListener sDefaultListener) {
        synchronized (IDLE_TIMER_LOCK) {
            if (!sTimerOn) {
                return;
            }
            // While the timer is disabled, this is skipped and the default listener stays null.
            IdleTimer.sDefaultListener = sDefaultListener;
        }
    }

    /**
     * Unregister the idle timeout listener.
     */
    public static void unregisterDefaultTimeoutListener() {
        synchronized (IDLE_TIMER_LOCK) {
            if (!sTimerOn) {
                return;
            }
            sDefaultListener = null;
        }
    }

    /**
     * Check whether the idle timeout has been reached, notifying the default listener if so.
     * @return If the idle timeout has been reached.
     */
    public static boolean checkIdleTimeout() {
        synchronized (IDLE_TIMER_LOCK) {
            if (!sTimerOn) {
                return false;
            }
            // This is true if onFinish set the logout flag, or if the timer is running and more
            // than sTimeoutDuration ms have passed since the last start. A stopped timer never
            // times out from elapsed time alone.
            if (!sLogout && (sTimerStopped || !isTimeout())) {
                return false;
            }
            // Clearing the flag means each onFinish-driven logout is reported once.
            sLogout = false;
            if (sDefaultListener != null) {
                sDefaultListener.onIdleTimeout();
            }
            return true;
        }
    }

    /**
     * Add an extra $[WPAPIIdleTimer.IWPOnIdleTimeoutListener] for when the default timeout is hit.
     * @param listener the listener to call onIdleTimeout on.
     * @return True if the listener wasn't already added. False otherwise.
     */
    public static boolean addExtraTimeoutListener(@NonNull WPAPIIdleTimer.IWPOnIdleTimeoutListener listener) {
        synchronized (IDLE_TIMER_LOCK) {
            if (!sTimerOn) {
                return false;
            }
            // Duplicates are detected by equals. ArrayList.add always returns true, so the result
            // is true exactly when the listener is new.
            return !EXTRA_LISTENERS.contains(listener) && EXTRA_LISTENERS.add(listener);
        }
    }

    /**
     * Remove an extra $[WPAPIIdleTimer.IWPOnIdleTimeoutListener] for when the default timeout is hit.
     * @param listener the listener to remove.
     * @return True if the listener was successfully removed. False otherwise.
     */
    public static boolean removeExtraTimeoutListener(@NonNull WPAPIIdleTimer.IWPOnIdleTimeoutListener listener) {
        synchronized (IDLE_TIMER_LOCK) {
            if (!sTimerOn) {
                return false;
            }
            return EXTRA_LISTENERS.remove(listener);
        }
    }

    /**
     * Reset the timer if it has been running.
     */
    public static void resetTimer() {
        synchronized (IDLE_TIMER_LOCK) {
            if (!sTimerOn) {
                return;
            }

            // A stopped timer stays stopped; reset does not start it.
            if (!sTimerStopped) {
                if (sCountDownTimer != null) {
                    sCountDownTimer.cancel();
                }
                // Marking the timer stopped keeps startTimer from discarding this instance. Java
                // monitors are reentrant, so calling startTimer while holding the lock is allowed.
                sTimerStopped = true;
                startTimer();
            }
        }
    }

    /**
     * Set the timeout duration of this Idle Timer in milliseconds.
     * If the provided value <= 0, the duration will be set to 0.
     * @param durationMillis the time in milliseconds that this Idle Timer will wait before timeout.
     */
    public static void setTimeoutDuration(long durationMillis) {
        // Only timers created after this call use the new value. resetTimer reuses the existing
        // instance.
        sTimeoutDuration = durationMillis > 0 ? durationMillis : 0;
    }

    private static boolean isTimeout() {
        // The comparison is strict, so at exactly sTimeoutDuration ms the timer has not yet timed
        // out.
        return (SystemClock.elapsedRealtime() - sTimeReset) > sTimeoutDuration;
    }
}
