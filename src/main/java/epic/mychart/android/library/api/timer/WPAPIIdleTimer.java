package epic.mychart.android.library.api.timer;

import android.support.annotation.NonNull;

import epic.mychart.android.library.timer.IdleTimer;

/**
 * A facade of wp api methods used to interact with the idle timer
 */
public final class WPAPIIdleTimer {

    /**
     * Implementations are handed directly to IdleTimer as extra timeout listeners.
     */
    public interface IWPOnIdleTimeoutListener {
        void onIdleTimeout();
    }

    private WPAPIIdleTimer() {
    }

    /**
     * Starts the timer
     */
    public static void startTimer() {
        // These timer methods pass straight through to IdleTimer with no checks of their own.
        IdleTimer.startTimer();
    }

    /**
     * Stops the timer
     */
    public static void stopTimer() {
        IdleTimer.stopTimer();
    }

    /**
     * Resets the timer
     */
    public static void resetTimer() {
        IdleTimer.resetTimer();
    }

    /**
     * Adds the listener to the idle timer's extra timeout listeners
     * @param listener listener to add
     * @return result reported by the idle timer
     */
    public static boolean addTimeoutListener(@NonNull final IWPOnIdleTimeoutListener listener) {
        // The boolean comes from IdleTimer unchanged.
        return IdleTimer.addExtraTimeoutListener(listener);
    }

    /**
     * Removes the listener from the idle timer's extra timeout listeners
     * @param listener listener to remove
     * @return result reported by the idle timer
     */
    public static boolean removeTimeoutListener(@NonNull final IWPOnIdleTimeoutListener listener) {
        // Pass the same instance that was added, since this exact object is handed to IdleTimer
        // for removal.
        return IdleTimer.removeExtraTimeoutListener(listener);
    }
}
