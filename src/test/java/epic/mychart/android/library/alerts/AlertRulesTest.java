/*
 * Tests, without any screen, how alert XML becomes DummyAlert objects and how AlertUtil turns them
 * into typed alerts, sorts them and removes those handled on the web. parse builds the shared
 * input with patient index 1 on each alert. types reduces any alert list to its AlertType values
 * for comparison.
 */
package epic.mychart.android.library.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.api.alerts.IWPOutpatientLabsAlert;
import epic.mychart.android.library.utilities.XmlUtil;

/** How the alerts the server sends are read, made into typed alerts, ordered and left out. */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest
{
    /**
     * Builds one key/value entry of an AlertInfo map, using the element names the parser reads.
     */
    private static String pair(int key, String value)
    {
        return "<KeyValueOfintstring><Key>" + key + "</Key><Value>" + value + "</Value></KeyValueOfintstring>";
    }

    private static final String ALERTS = "<ArrayOfAlert xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\">"
            // A type by its name, with an info value holding markup and one left empty.
            + "<Alert><Type> NewMessages </Type><Count>2</Count><Priority>1</Priority><AlertInfo>"
            + pair(7, "Lab &lt;b&gt;work&lt;/b&gt;") + pair(4, "") + "</AlertInfo></Alert>"
            + "<Alert><Type>60</Type><Count>1</Count><Priority>9</Priority><AlertInfo>" + pair(1, "R7^2") + pair(2, "Lipid Panel") + "</AlertInfo></Alert>"
            // Only the app makes this type.
            + "<Alert><Type>push_notification_registration</Type><Count>1</Count></Alert>"
            // A type the app does not know.
            + "<Alert><Type>999</Type><Count>1</Count></Alert>"
            // Nothing to count.
            + "<Alert><Type>80</Type><Count>0</Count><Priority>9</Priority></Alert>"
            + "</ArrayOfAlert>";

    /**
     * Each call parses ALERTS again, so the tests share no mutable alerts.
     */
    private static List<DummyAlert> parse()
    {
        List<DummyAlert> alerts = XmlUtil.parseList(ALERTS, "Alert", DummyAlert.class).getObjectList();
        for (DummyAlert alert : alerts)
        {
            alert.setPatientIndex(1);
        }
        return alerts;
    }

    private static List<AlertType> types(List<? extends Alert> alerts)
    {
        List<AlertType> types = new ArrayList<>();
        for (Alert alert : alerts)
        {
            types.add(alert.getAlertType());
        }
        return types;
    }

    @Test
    public void readsTypeByCodeOrNameCountPriorityAndInfo()
    {
        List<DummyAlert> alerts = parse();
        List<AlertType> types = new ArrayList<>();
        for (DummyAlert alert : alerts)
        {
            types.add(alert.getAlertType());
        }
        // A padded name and a numeric code both resolve. push_notification_registration still
        // parses here, and 999 becomes NONE.
        assertEquals(Arrays.asList(AlertType.NEW_MESSAGE, AlertType.NEW_LABS, AlertType.PUSH_NOTIFICATION_REGISTRATION,
                AlertType.NONE, AlertType.RX_REFILL_READY), types);
        assertEquals(2, alerts.get(0).getCount());
        assertEquals(9, alerts.get(1).getPriority());
        // The escaped bold tags come back as markup from the XML and are then stripped, leaving
        // Lab work.
        assertEquals("Lab work", alerts.get(0).getAlertInfo().getSubject());
        // The test expects no provider name on the first alert, whose only other info value is the
        // empty one.
        assertNull(alerts.get(0).getAlertInfo().getValue(AlertInfo.AlertInfoKey.PROVIDER_NAME));
    }

    @Test
    public void factoryOrdersByPrioritySkipsAppOnlyTypesAndWebOnlyOnesAreRemoved()
    {
        // Of the five parsed alerts, the push registration one is dropped and the count-zero
        // refill alert is kept. The two at priority 9 come first, then the one at 1, then the
        // unknown type that gave no priority.
        List<Alert> alerts = AlertUtil.getAlerts(RuntimeEnvironment.getApplication(), parse());
        // Highest priority first; equal priorities keep the server's order.
        assertEquals(Arrays.asList(AlertType.NEW_LABS, AlertType.RX_REFILL_READY, AlertType.NEW_MESSAGE, AlertType.NONE), types(alerts));
        // The lab id is the part of R7^2 before the caret.
        assertEquals("R7", ((IWPOutpatientLabsAlert) alerts.get(0)).getLabId());

        // The returned set equals {1}, the index parse gave every alert. The refill and unknown
        // alerts are removed from the list in place.
        assertEquals(Collections.singleton(1), AlertUtil.removeWebOnlyAlerts(alerts));
        assertEquals(Arrays.asList(AlertType.NEW_LABS, AlertType.NEW_MESSAGE), types(alerts));
    }
}
