/*
 * Parses one goals response with XmlUtil.parseList and checks that each Goal keeps its type, its
 * compliance type, its readings in server order and each reading's compliance class. The XML mixes
 * names and numbers for the same enums, dates with and without time and offset, empty elements and
 * an empty Readings list, so the test pins how each form is read.
 */
package epic.mychart.android.library.clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import epic.mychart.android.library.utilities.XmlUtil;

/** How the goals service's answer is read: the goal's kind, its readings and whether each is on target. */
@RunWith(RobolectricTestRunner.class)
public class GoalTest
{
    @Test
    public void goalsKeepTheirKindReadingsAndWhetherEachIsOnTarget()
    {
        String xml = "<GetGoalsResponse xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\"><Goals>"
                + "<Goal><ID>G1</ID><Name>Lower my blood pressure</Name><Target>Below 130/80</Target><Type>BloodPressure</Type>"
                + "<ComplianceType>Numeric</ComplianceType><Readings>"
                + "<Reading><Value>128/79</Value><Date>2025-02-03</Date><ComplianceClass>1</ComplianceClass></Reading>"
                + "<Reading><Value>142/91</Value><Date>2025-01-06T08:30:00-0600</Date><ComplianceClass>2</ComplianceClass></Reading>"
                + "</Readings></Goal>"
                + "<Goal><ID>G2</ID><Name>Walk every day</Name><Type>2</Type><ComplianceType>0</ComplianceType><Readings>"
                + "<Reading><Value>0</Value><ValueTitle>Not on track</ValueTitle><Date></Date><ComplianceClass>NonCompliant</ComplianceClass></Reading>"
                + "<Reading><Value>1</Value><ComplianceClass>Compliant</ComplianceClass></Reading>"
                + "<Reading><Value>3</Value><ComplianceClass></ComplianceClass></Reading>"
                + "</Readings></Goal>"
                + "<Goal><ID>G3</ID><Name>Sleep well</Name><Type>Sleep</Type><Readings/></Goal>"
                + "</Goals></GetGoalsResponse>";
        // parseList collects every Goal element, giving three here.
        List<Goal> goals = XmlUtil.parseList(xml, "Goal", Goal.class).getObjectList();

        assertEquals(3, goals.size());
        Goal pressure = goals.get(0);
        assertEquals(Goal.GoalType.BLOOD_PRESSURE, pressure.getGoalType());
        assertEquals(Goal.ComplianceType.NUMERIC, pressure.getComplianceType());
        // details joins the name and the target with a newline; with no Target, as for the second
        // goal, it is the name alone.
        assertEquals("Lower my blood pressure\nBelow 130/80", pressure.details(RuntimeEnvironment.getApplication()).toString());
        // Kept in the server's order, newest first.
        assertEquals("128/79", pressure.getReadings().get(0).getValue());
        // ComplianceClass 1 reads as COMPLIANT and 2 as NON_COMPLIANT, the same classes the second
        // goal gives by name.
        assertEquals(Reading.ComplianceClassEnum.COMPLIANT, pressure.getReadings().get(0).getComplianceClass());
        assertEquals(Reading.ComplianceClassEnum.NON_COMPLIANT, pressure.getReadings().get(1).getComplianceClass());
        // Only the day of month is checked: 2025-02-03 with no time reads as the 3rd in the
        // default calendar.
        Calendar day = Calendar.getInstance();
        day.setTime(pressure.getReadings().get(0).getDate());
        assertEquals(3, day.get(Calendar.DAY_OF_MONTH));
        // A full timestamp with a -0600 offset also parses to a date.
        assertNotNull(pressure.getReadings().get(1).getDate());

        Goal walking = goals.get(1);
        // A type given by its number; a status goal.
        assertEquals(Goal.GoalType.WEIGHT, walking.getGoalType());
        assertEquals(Goal.ComplianceType.STATUS, walking.getComplianceType());
        assertEquals("Walk every day", walking.details(RuntimeEnvironment.getApplication()).toString());
        assertEquals(Reading.ComplianceClassEnum.NON_COMPLIANT, walking.getReadings().get(0).getComplianceClass());
        // An empty Date element gives null.
        assertNull(walking.getReadings().get(0).getDate());
        assertEquals(Reading.ComplianceClassEnum.COMPLIANT, walking.getReadings().get(1).getComplianceClass());
        // Neither on target nor off it.
        assertEquals(Reading.ComplianceClassEnum.UNKNOWN, walking.getReadings().get(2).getComplianceClass());

        // The type Sleep has no mapping and yields UNKNOWN, and an empty Readings element gives an
        // empty list rather than null.
        assertEquals(Goal.GoalType.UNKNOWN, goals.get(2).getGoalType());
        assertEquals(0, goals.get(2).getReadings().size());
    }
}
