/*
 * Checks how single medications become display texts and how the medication list response is
 * parsed. Each Medication is built from a small XML fragment through XmlUtil.parseObject, then
 * passed to the static MedicationDisplayManager methods with the application context. Tests share
 * nothing but the context. The refill-status test reuses one TextView, so each call overwrites
 * what the previous one wrote. The last test parses a whole response and checks that its
 * medications are linked back to their organization's OrgInfo.
 */
package epic.mychart.android.library.medications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.utilities.XmlUtil;

/**
 * The texts shown for a medication, and how the medications service's answer is read, before the
 * server has said which features it offers (so without patient-friendly names).
 */
@RunWith(RobolectricTestRunner.class)
public class MedicationDisplayManagerTest
{
    /**
     * Robolectric supplies this context without any activity; every display call takes it.
     */
    private final Context _context = RuntimeEnvironment.getApplication();

    /**
     * Wraps the given child elements in a Medication root so a test names only the fields it
     * needs. Absent elements keep the parser's default, for example -1 refills, as the last test
     * shows.
     */
    private static Medication medication(String elements)
    {
        return XmlUtil.parseObject("<Medication>" + elements + "</Medication>", "Medication", Medication.class);
    }

    @Test
    public void nameIsTheProductNameOrElseTheName()
    {
        // A patient-friendly name is present, yet the product name is still what shows and the
        // description stays empty.
        String friendly = "<PatientFriendlyNames><PatientFriendlyName><CaptionType>1</CaptionType><Text>Lipitor</Text></PatientFriendlyName></PatientFriendlyNames>";
        Medication branded = medication("<Name>atorvastatin 20 mg tablet</Name><ProductName>Lipitor 20 mg tablet</ProductName>" + friendly);
        assertEquals("Lipitor 20 mg tablet", MedicationDisplayManager.getDisplayName(branded, _context));
        assertEquals("", MedicationDisplayManager.getMedicationDescription(branded, _context));

        // A product name of a single space counts as missing, so the generic Name is shown
        // instead.
        Medication generic = medication("<Name>lisinopril 10 mg tablet</Name><ProductName> </ProductName>");
        assertEquals("lisinopril 10 mg tablet", MedicationDisplayManager.getDisplayName(generic, _context));
    }

    @Test
    public void instructionsOfAnAnticoagulationOrderAreIntroducedAsSuch()
    {
        // Only the anticoagulation flag adds the prefix; the same call on an ordinary order
        // returns the instructions unchanged.
        Medication warfarin = medication("<Instructions>Take as directed.</Instructions><IsAnticoagOrder>true</IsAnticoagOrder>");
        assertEquals("Anticoagulation order: Take as directed.", MedicationDisplayManager.getMedInstructions(warfarin, _context));
        Medication plain = medication("<Instructions>Take 1 tablet daily.</Instructions>");
        assertEquals("Take 1 tablet daily.", MedicationDisplayManager.getMedInstructions(plain, _context));
        // Instructions made only of blanks give an empty string, so the prefix never stands on its
        // own.
        assertEquals("", MedicationDisplayManager.getMedInstructions(medication("<Instructions>  </Instructions><IsAnticoagOrder>true</IsAnticoagOrder>"), _context));
    }

    @Test
    public void refillTextsFollowTheRefillsLeftAndTheRefillStatus()
    {
        // An empty count gives no text at all, while 0 gets its own sentence instead of a number;
        // 1 and 4 show the singular and plural forms.
        assertEquals("", MedicationDisplayManager.getMedicationRefillText(medication("<RefillsRemaining></RefillsRemaining>"), _context));
        assertEquals("No refills remaining", MedicationDisplayManager.getMedicationRefillText(medication("<RefillsRemaining>0</RefillsRemaining>"), _context));
        assertEquals("1 refill remaining", MedicationDisplayManager.getMedicationRefillText(medication("<RefillsRemaining>1</RefillsRemaining>"), _context));
        assertEquals("4 refills remaining", MedicationDisplayManager.getMedicationRefillText(medication("<RefillsRemaining>4</RefillsRemaining>"), _context));

        // One view serves every call. The boolean result says whether text was put into it, so the
        // false cases are checked by result rather than by the view.
        TextView status = new TextView(_context);
        // A refill already asked for is told whether or not another may be asked for.
        assertTrue(MedicationDisplayManager.setMedicationRefillStatusText(status, medication("<CanRefill>false</CanRefill><RefillStatus>Refill requested</RefillStatus>"), false, _context, false));
        assertEquals("Refill requested", status.getText().toString());
        // Otherwise a medication that cannot be refilled says so when asked to, and one that can says nothing.
        assertTrue(MedicationDisplayManager.setMedicationRefillStatusText(status, medication("<CanRefill>false</CanRefill>"), true, _context, false));
        assertEquals("Refill not available", status.getText().toString());
        assertFalse(MedicationDisplayManager.setMedicationRefillStatusText(status, medication("<CanRefill>false</CanRefill>"), false, _context, false));
        assertFalse(MedicationDisplayManager.setMedicationRefillStatusText(status, medication("<CanRefill>true</CanRefill>"), true, _context, false));
        // An admitted patient asks the care team instead.
        assertTrue(MedicationDisplayManager.setMedicationRefillStatusText(status, medication("<CanRefill>true</CanRefill>"), true, _context, true));
    }

    @Test
    public void eachOrganizationsMedicationsKnowTheirOrganization()
    {
        // Two organization groups: the home one is filtered and not external, and the second is
        // external and admits the patient for refills.
        String xml = "<MedicationListResponse xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\"><CommunityMedications>"
                + "<CommunityMedication><OrgInfo><OrganizationID>HOME</OrganizationID><OrganizationName>Home</OrganizationName><IsExternal>false</IsExternal></OrgInfo>"
                + "<Medications><Medication><ID>M1</ID><Name>a</Name><Pharmacy><ID>PH1</ID><Name>Main</Name></Pharmacy></Medication>"
                + "<Medication><ID>M2</ID><Name>b</Name></Medication></Medications><IsFiltered>true</IsFiltered></CommunityMedication>"
                + "<CommunityMedication><OrgInfo><OrganizationID>RIV</OrganizationID><OrganizationName>Riverside</OrganizationName><IsExternal>true</IsExternal></OrgInfo>"
                + "<Medications><Medication><ID>M3</ID><Name>c</Name></Medication></Medications><IsAdmittedForMedRefill>true</IsAdmittedForMedRefill></CommunityMedication>"
                + "</CommunityMedications></MedicationListResponse>";
        // The root element name and the class tell the parser where to start and what to build.
        MedicationListResponse response = XmlUtil.parseObject(xml, "MedicationListResponse", MedicationListResponse.class);

        CommunityMedication home = response.getCommunityMedications().get(0);
        CommunityMedication riverside = response.getCommunityMedications().get(1);
        assertEquals(2, home.getMedications().size());
        assertTrue(home.IsFiltered());
        assertFalse(home.isAdmittedForMedRefill());
        // assertSame: the medication holds the very OrgInfo object of its group, not an equal
        // copy.
        assertSame(home.getOrgInfo(), home.getMedications().get(1).getOrganization());
        assertEquals("PH1", home.getMedications().get(0).getPharmacy().getID());
        // RefillsRemaining is absent from this XML and reads back as -1.
        assertEquals(-1, home.getMedications().get(0).getRefillsRemaining());
        assertEquals("Riverside", riverside.getMedications().get(0).getOrganization().getOrganizationName());
        assertTrue(riverside.getOrgInfo().isExternal());
        assertTrue(riverside.isAdmittedForMedRefill());
        assertFalse(riverside.IsFiltered());
    }
}
