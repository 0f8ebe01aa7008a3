/*
 * Parses health reminder XML through XmlUtil and checks the status each code maps to and whether
 * the reminder can be acted on. Each helper call builds one HealthAdvisory element, and the
 * elements are wrapped in the 2010 services list element, so each test reads results back by
 * position in the order given.
 */
package epic.mychart.android.library.healthadvisories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import epic.mychart.android.library.utilities.XmlUtil;

/** How the server's health reminders are read: which are overdue or due, and which can be acted on. */
@RunWith(RobolectricTestRunner.class)
public class HealthAdvisoryTest
{
    private static List<HealthAdvisory> parse(String advisories)
    {
        // The list is read with the 2010 services namespace on its root, and getObjectList returns
        // the parsed advisories in document order.
        return XmlUtil.parseList("<ArrayOfHealthAdvisory xmlns=\"urn:Epic-com:MyChartMobile.2010.Services\">" + advisories + "</ArrayOfHealthAdvisory>",
                "HealthAdvisory", HealthAdvisory.class).getObjectList();
    }

    private static String advisory(String topicId, String status, String more)
    {
        // Name repeats the topic id so that failure messages say which reminder broke; more is
        // appended after Status.
        return "<HealthAdvisory><TopicId>" + topicId + "</TopicId><Name>" + topicId + "</Name><Status>" + status + "</Status>" + more + "</HealthAdvisory>";
    }

    @Test
    public void statusCodesSayWhichRemindersAreOverdueOrDue()
    {
        // Seven reminders, one per status code; only A carries a due date and priority, and
        // "650_SOMETHING" is a code unlike the others, used for the Unknown case.
        List<HealthAdvisory> advisories = parse(advisory("A", "100_OVERDUE", "<DueDate>2021-06-01</DueDate><PriorityKey>2</PriorityKey>")
                + advisory("B", "200_DUE", "") + advisory("C", "300_DUESOON", "") + advisory("D", "400_POSTPONED", "")
                + advisory("E", "500_NOTDUE", "") + advisory("F", "700_SATISFIED", "") + advisory("G", "650_SOMETHING", ""));

        assertEquals(HealthAdvisory.Status.Overdue, advisories.get(0).getStatus());
        assertNotNull(advisories.get(0).getDueDate());
        assertEquals(HealthAdvisory.Status.Due, advisories.get(1).getStatus());
        assertEquals(HealthAdvisory.Status.DueSoon, advisories.get(2).getStatus());
        assertEquals(HealthAdvisory.Status.Postponed, advisories.get(3).getStatus());
        assertEquals(HealthAdvisory.Status.NotDue, advisories.get(4).getStatus());
        assertEquals(HealthAdvisory.Status.Completed, advisories.get(5).getStatus());
        assertEquals(HealthAdvisory.Status.Unknown, advisories.get(6).getStatus());
        // The first four statuses, Overdue through Postponed, are actionable; NotDue, Completed
        // and Unknown are not.
        boolean[] actionable = {true, true, true, true, false, false, false};
        for (int i = 0; i < actionable.length; i++)
        {
            assertEquals(advisories.get(i).getName(), actionable[i], advisories.get(i).isActionable());
        }
    }

    @Test
    public void anUpdateWaitingForReviewMakesAnOverdueReminderPending()
    {
        // Status 100_OVERDUE with a pending update that cannot be marked complete; the entered
        // date's offset is written as +0000, without a colon.
        HealthAdvisory advisory = parse(advisory("A", "100_OVERDUE", "<UpdateInformation><IsUpdatePending>true</IsUpdatePending>"
                + "<CanMarkAsComplete>false</CanMarkAsComplete><EnteredDateISO>2024-03-05T10:15:00+0000</EnteredDateISO></UpdateInformation>"
                + "<LastDoneDate>2011-06-01</LastDoneDate>")).get(0);

        // A pending update overrides the server's overdue status and makes the reminder no longer
        // actionable.
        assertEquals(HealthAdvisory.Status.Pending, advisory.getStatus());
        assertFalse(advisory.isActionable());
        assertNotNull(advisory.getUpdateInfo().getEnteredDateISO());
        assertNotNull(advisory.getLastDoneDate());

        // With IsUpdatePending false, the server's status stands, and without EnteredDateISO the
        // update's entered date stays null.
        HealthAdvisory open = parse(advisory("B", "200_DUE", "<UpdateInformation><IsUpdatePending>false</IsUpdatePending>"
                + "<CanMarkAsComplete>true</CanMarkAsComplete></UpdateInformation>")).get(0);
        assertEquals(HealthAdvisory.Status.Due, open.getStatus());
        assertTrue(open.getUpdateInfo().canMarkAsComplete());
        assertNull(open.getUpdateInfo().getEnteredDateISO());
    }
}
