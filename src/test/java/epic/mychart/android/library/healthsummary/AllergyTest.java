/*
 * Parses one allergies response with three entries and checks the type, reactions and organization
 * read for each. Each entry differs from the others in one way: a known type with two reactions
 * and no organization, an unmapped type with an empty reaction list, and an empty type with an
 * external organization.
 */
package epic.mychart.android.library.healthsummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.utilities.XmlUtil;

/** How the allergies service's answer is read: kinds, reactions and the organization each comes from. */
@RunWith(RobolectricTestRunner.class)
public class AllergyTest
{
    @Test
    public void allergiesKeepTheirKindReactionsAndOrganization()
    {
        // The response root carries the 2016 services namespace, and each reaction is its own
        // string element.
        String xml = "<GetAllergiesResponse xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\"><Allergies>"
                + "<Allergy><ID>A1</ID><Name>Penicillin</Name><Type>1</Type><Reactions><string>Hives</string><string>Swelling</string></Reactions></Allergy>"
                + "<Allergy><ID>A2</ID><Name>Latex</Name><Type>9</Type><Reactions/></Allergy>"
                + "<Allergy><ID>A3</ID><Name>Cat dander</Name><Type></Type><Reactions><string>Sneezing</string></Reactions>"
                + "<OrgInfo><OrganizationInfo><OrganizationID>RIV</OrganizationID><OrganizationName>Riverside Clinic</OrganizationName>"
                + "<IsExternal>true</IsExternal></OrganizationInfo></OrgInfo></Allergy>"
                + "</Allergies></GetAllergiesResponse>";
        List<Allergy> allergies = XmlUtil.parseObject(xml, "GetAllergiesResponse", GetAllergiesResponse.class).getAllergies();

        assertEquals(3, allergies.size());
        assertEquals(AllergyType.DRUG, allergies.get(0).getAllergyType());
        assertEquals(Arrays.asList("Hives", "Swelling"), allergies.get(0).getReactions());
        // With no OrgInfo, the allergy is not external.
        assertFalse(allergies.get(0).isExternal());
        // Type 9 falls back to UNKNOWN, as does the empty Type element below.
        assertEquals(AllergyType.UNKNOWN, allergies.get(1).getAllergyType());
        // An empty Reactions element gives an empty list rather than null.
        assertTrue(allergies.get(1).getReactions().isEmpty());
        assertEquals(AllergyType.UNKNOWN, allergies.get(2).getAllergyType());
        assertTrue(allergies.get(2).isExternal());
        assertEquals("Riverside Clinic", allergies.get(2).getOrgInfo().get(0).getOrganizationName());
    }
}
