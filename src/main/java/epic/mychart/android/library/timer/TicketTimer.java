package epic.mychart.android.library.timer;

import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Refreshes the context ticket every 5 minutes.
 */
public final class TicketTimer {

    /**
     * This is 300000 ms.
     */
    private static final long TICKET_REFRESH_INTERVAL = 5L * 60L * 1000L; // 5 minutes.
    /**
     * This keeps refresh requests from overlapping. It is cleared when the refresh callback runs
     * or the timer is stopped.
     */
    private static final AtomicBoolean REFRESHING_TICKET = new AtomicBoolean(false);
    interface IOnTicketRefreshListener {
        void onTicketRefreshed();
    }

    /**
     * Zero means no full-interval timer has been started. Both isTicketTimerRunning and
     * isTicketValid depend on this.
     */
    private static long sTimeOfLastTimerStart;

    private static final IOnTicketRefreshListener REFRESH_TICKET_CALLBACK = new IOnTicketRefreshListener() {
        @Override
        public void onTicketRefreshed() {
            // The flag is cleared before restarting, so the next timer finish can request a
            // refresh again.
            REFRESHING_TICKET.set(false);
            startTimer();
        }
    };

    private static long sTimeoutDuration = 0;

    private static CountDownTimer sCountDownTimer = null;

    private TicketTimer() { }

    private static void startTimer(long timerDuration) {
        if (sCountDownTimer != null) {
            sCountDownTimer.cancel();
        }
        sCountDownTimer = new CountDownTimer(timerDuration, timerDuration) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                refreshTicket();
            }
        };
        sCountDownTimer.start();

        // Only full-interval starts move the reference time. The shorter catch-up timers from
        // checkTicketTimeout keep the earlier start, so validity is still measured from it.
        if (timerDuration == getTicketTimerInterval()) {
            sTimeOfLastTimerStart = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Start the timer. If a timer is already running, it will be reset.
     */
    public static void startTimer() {
        startTimer(getTicketTimerInterval());
    }

    /**
     * Stop and reset the timer.
     */
    public static void stopTimer() {
        if (sCountDownTimer != null) {
            sCountDownTimer.cancel();
            sCountDownTimer = null;
            REFRESHING_TICKET.set(false);
        }
        sTimeOfLastTimerStart = 0;
    }

    /**
     * Set the ticket timeout duration in milliseconds.
     * If the provided value <= 0, the duration will be set to 0.
     * @param durationMillis the time in milliseconds after which the ticket times out.
     */
    public static void setTimeoutDuration(long durationMillis) {
        sTimeoutDuration = durationMillis > 0 ? durationMillis : 0;
    }

    public static void checkTicketTimeout(@NonNull WPAPIIdleTimer.IWPOnIdleTimeoutListener listener) {

        if (!isTicketTimerRunning()) {
            return;
        }

        // If the ticket's no longer valid, notify the listener.
        if (!isTicketValid()) {
            listener.onIdleTimeout();
            // Resetting the start makes isTicketTimerRunning false, so later checks return early
            // until startTimer runs again.
            sTimeOfLastTimerStart = 0;
        }
        else {
            // Always start a new timer so it's easy to predict when the ticket needs to be refreshed.
            long timePassed = SystemClock.elapsedRealtime() - sTimeOfLastTimerStart;
            // For example, 120000 ms after the last start the delay is 180000 ms, so only the
            // remaining time is scheduled.
            long delay = getTicketTimerInterval() - timePassed;
            if (delay > 0) {
                startTimer(delay);
            } else {
                refreshTicket();
            }
        }
    }

    // Returns the duration of time for which the ticket is treated as valid: 1 minute less than
    // the timeout, but at least half of the timeout.
    private static long getTimeoutDuration() {
        // For a 1200000 ms timeout this gives max(1140000, 600000) = 1140000. For 90000 ms it
        // gives max(30000, 45000) = 45000. A timeout of zero gives 0.
        return Math.max(sTimeoutDuration - 60*1000, sTimeoutDuration / 2);
    }

    private static void refreshTicket() {
        // Only allow 1 request to refresh the ticket to be going at a time.
        if (!REFRESHING_TICKET.getAndSet(true)) {
            TicketTimerService.refreshTicket(REFRESH_TICKET_CALLBACK);
        }
    }

    /**
     * @return true if the time since the last timer start does not exceed the ticket's valid duration;
     * false otherwise.
     */
    public static boolean isTicketValid() {
        long timePassed = SystemClock.elapsedRealtime() - sTimeOfLastTimerStart;
        long timeout = getTimeoutDuration();
        // The bound is inclusive: a ticket exactly at the limit still counts as valid.
        return timePassed <= timeout;
    }

    private static boolean isTicketTimerRunning() {
        return sCountDownTimer != null && sTimeOfLastTimerStart != 0;
    }

    private static long getTicketTimerInterval() {
        return TICKET_REFRESH_INTERVAL;
    }
}
