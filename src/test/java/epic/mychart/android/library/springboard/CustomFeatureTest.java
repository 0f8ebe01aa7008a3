/*
 * Parses feature XML into CustomFeature objects and checks each feature's validity, feature type,
 * title and removal flag, the Intent built from a package link, and the badge numbers
 * BaseFeatureType derives from a map of alert counts. parse wraps each fragment in its own Feature
 * element under a namespaced ArrayOfFeature root, so each test lists only the child elements it
 * cares about.
 */
package epic.mychart.android.library.springboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.utilities.XmlUtil;

/** The org's custom features as the springboard reads them, and the badge each standard tile shows. */
@RunWith(RobolectricTestRunner.class)
public class CustomFeatureTest
{
    /**
     * A shared ImageUrl fragment, appended to the features whose validity depends on having an
     * image.
     */
    private static final String IMAGE = "<ImageUrl>http://127.0.0.1/i.png</ImageUrl>";

    private static List<CustomFeature> parse(String... features)
    {
        // The root element carries the service namespace, and XmlUtil.parseList turns each Feature
        // child into a CustomFeature.
        StringBuilder xml = new StringBuilder("<ArrayOfFeature xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\">");
        for (String feature : features)
        {
            xml.append("<Feature>").append(feature).append("</Feature>");
        }
        return XmlUtil.parseList(xml.append("</ArrayOfFeature>").toString(), "Feature", CustomFeature.class).getObjectList();
    }

    @Test
    public void featuresAreValidOnlyWithWhatTheirTypeNeeds()
    {
        List<CustomFeature> features = parse(
                "<Type>2</Type><Activity>Messages</Activity><FeatureName>Inbox</FeatureName>",
                "<Type>2</Type><Activity>nosuchfeature</Activity>",
                "<Activity>insurance</Activity><Hide>1</Hide>",
                "<Type>1</Type><FeatureName>Library</FeatureName>" + IMAGE + "<Uri>http://127.0.0.1/lib</Uri>",
                "<Type>1</Type><FeatureName>Library</FeatureName>" + IMAGE,
                "<Type>1</Type><FeatureName>Library</FeatureName><Uri>http://127.0.0.1/lib</Uri>",
                "<Type>4</Type><Name>Portal</Name>" + IMAGE + "<FdiId>P</FdiId>",
                "<Type>6</Type><Name>Notes</Name>" + IMAGE,
                "<Type>9</Type><Name>Odd</Name>" + IMAGE);
        // Expected isValidFeature by index: type 2 is valid only with a recognized Activity (0
        // valid, 1 not), an entry without Type is still valid (2), type 1 needs both an image and
        // a Uri (3 valid, 4 and 5 not), type 4 with an image and an FdiId is valid (6), and the
        // type 6 and type 9 entries are not (7, 8).
        boolean[] valid = {true, false, true, true, false, false, true, false, false};
        for (int i = 0; i < valid.length; i++)
        {
            // The message carries the index so that a failure names the case.
            assertEquals("feature " + i, valid[i], features.get(i).isValidFeature());
        }
        assertEquals(BaseFeatureType.MESSAGES_LIST, features.get(0).getFeatureType());
        assertEquals("Inbox", features.get(0).getTitle());
        assertFalse(features.get(0).isRemoved());
        assertTrue(features.get(2).isRemoved());
        // The entry with no Type parses as STANDARD, and Hide set to 1 marks it removed even
        // though it still counts as valid.
        assertEquals(CustomFeature.WPFeatureType.STANDARD, features.get(2).getType());
    }

    @Test
    public void anFdiLinkToAnAppNamesItsPackageClassAndExtras()
    {
        CustomFeature feature = parse("<Type>4</Type><Name>Pharmacy</Name>" + IMAGE + "<FdiId>RX</FdiId>").get(0);
        // The link is a list of key=value pairs joined by '&'. package and class name the
        // component, a class that starts with a dot is resolved against the package, other pairs
        // become string extras, and a piece with no '=' adds no extra.
        feature.parseForPackage("package=com.example.rx&class=.Main&store=12&bad");
        Intent intent = feature.getIntent(RuntimeEnvironment.getApplication());
        assertEquals("com.example.rx", intent.getComponent().getPackageName());
        assertEquals("com.example.rx.Main", intent.getComponent().getClassName());
        assertEquals("12", intent.getStringExtra("store"));
        assertNull(intent.getStringExtra("bad"));

        try
        {
            // A link with no package key is expected to be refused by raising an AssertionError.
            feature.parseForPackage("app=com.example.rx");
            fail("a link that names no package");
        }
        catch (AssertionError expected)
        {
            // Refused.
        }
    }

    @Test
    public void standardTilesSumTheirAlertsOrShowAMark()
    {
        // The map is keyed by each AlertType's type string, the form in which makeBadgeNum looks
        // up the counts.
        Map<String, Integer> counts = new HashMap<>();
        counts.put(AlertType.NEW_LABS.getTypeString(), 2);
        counts.put(AlertType.NEW_INPATIENT_LAB.getTypeString(), 1);
        counts.put(AlertType.UPCOMING_APPOINTMENT.getTypeString(), 2);
        counts.put(AlertType.RECENT_ENCOUNTER.getTypeString(), 1);
        counts.put(AlertType.NEW_MESSAGE.getTypeString(), 4);
        // Each list tile sums its related alerts: 2 new labs plus 1 inpatient lab give 3 for
        // results, 2 upcoming plus 1 recent encounter give 3 for appointments, messages take the 4
        // new messages, and billing has no count in the map, so it shows 0.
        assertEquals(3, BaseFeatureType.TEST_RESULTS_LIST.makeBadgeNum(counts));
        assertEquals(3, BaseFeatureType.APPOINTMENTS_LIST.makeBadgeNum(counts));
        assertEquals(4, BaseFeatureType.MESSAGES_LIST.makeBadgeNum(counts));
        assertEquals(0, BaseFeatureType.BILLING_ACCOUNTS_LIST.makeBadgeNum(counts));

        // An offer of an earlier slot, or any bill due, shows a mark (-1) instead of a number.
        counts.put(AlertType.FAST_PASS_OFFER.getTypeString(), 1);
        counts.put(AlertType.BILLING_BALANCE_DUE.getTypeString(), 2);
        // Once the offer count is present, -1 replaces the counted 3 for appointments; billing
        // goes from 0 to -1 with a balance-due count of 2 rather than showing 2.
        assertEquals(-1, BaseFeatureType.APPOINTMENTS_LIST.makeBadgeNum(counts));
        assertEquals(-1, BaseFeatureType.BILLING_ACCOUNTS_LIST.makeBadgeNum(counts));
    }
}
