package epic.mychart.android.library.timer;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ticket check when the app comes back: the refresh timer does not run while the device
 * sleeps, so a ticket older than its timeout (less a minute) ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketTimerTest
{
    @After
    public void stop()
    {
        TicketTimer.stopTimer();
    }

    @Test
    public void aTicketOlderThanItsTimeoutEndsTheSessionOnResume()
    {
        AtomicInteger timeouts = new AtomicInteger();
        TicketTimer.setTimeoutDuration(Duration.ofMinutes(10).toMillis());
        TicketTimer.startTimer();

        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        TicketTimer.checkTicketTimeout(timeouts::incrementAndGet);
        assertEquals(0, timeouts.get());

        // Ten minutes less one: nine minutes is still good, a second more is not.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        TicketTimer.checkTicketTimeout(timeouts::incrementAndGet);
        assertEquals(0, timeouts.get());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        TicketTimer.checkTicketTimeout(timeouts::incrementAndGet);
        assertEquals(1, timeouts.get());

        // Once ended, the check does not end it again.
        TicketTimer.checkTicketTimeout(timeouts::incrementAndGet);
        assertEquals(1, timeouts.get());
    }
}
