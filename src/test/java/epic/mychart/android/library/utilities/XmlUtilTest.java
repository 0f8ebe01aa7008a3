/*
 * Parses sample server XML into model objects through XmlUtil and ObjectList, and writes a request
 * to check the XML it produces. Lists are read by their item tag, and the list element's other
 * children are kept as extra elements by name. Dates are read from ISO text. Request values are
 * escaped when written and come back unescaped when read.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.general.AuthenticatePasswordRequest;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The XML layer every library call rests on: server replies parsed into the first commit's models
 * through ObjectList and IObject, dates read through DateUtil, requests written through
 * CustomXmlSerializer.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlUtilTest
{
    @Test
    public void phoneBookParsesEachServerAndKeepsTheOtherElements() throws Exception
    {
        // Two servers, the first with an escaped ampersand, an options list and an unknown nested
        // element, followed by two list children that are not servers.
        String xml = "<ArrayOfWebServer xmlns=\"urn:Epic-com:MyChartMobile.2010.Services\">"
                + "<WebServer><OrgID>ORG1</OrgID><name>North &amp; South</name><url>https://north.example/MyChart</url>"
                + "<ArrayOfOptions><KeyValue><key>signupUrl</key><value>https://north.example/signup</value></KeyValue></ArrayOfOptions>"
                + "<Unknown><Deep>skipped</Deep></Unknown></WebServer>"
                + "<WebServer><OrgID>ORG2</OrgID><name>West</name></WebServer>"
                + "<MinAndroidVersion>8.1</MinAndroidVersion><ReportAddress>https://report.example</ReportAddress>"
                + "</ArrayOfWebServer>";

        // This overload takes both the item tag and the list tag, which lets children of the list
        // that are not items be kept.
        ObjectList<WebServer> servers = XmlUtil.parseList(XmlUtil.getParser(xml), "WebServer", "ArrayOfWebServer", WebServer.class);

        assertEquals(2, servers.getObjectList().size());
        WebServer north = servers.getObjectList().get(0);
        assertEquals("ORG1", north.getOrgId());
        // The &amp; entity is decoded in the name.
        assertEquals("North & South", north.getName());
        assertEquals("https://north.example/MyChart", north.getUrl());
        // Option keys are stored upper-cased, so signupUrl is looked up as SIGNUPURL.
        assertEquals("https://north.example/signup", north.getArrayOfOptions().get("SIGNUPURL"));
        assertEquals("West", servers.getObjectList().get(1).getName());
        // The non-server children are stored as extra elements under their tag names, and the
        // unknown element inside the first server does not disturb the server after it.
        assertEquals("8.1", servers.getExtraElements().get("MinAndroidVersion"));
        assertEquals("https://report.example", servers.getExtraElements().get("ReportAddress"));
    }

    @Test
    public void patientAccessReadsItsServerDateAndLeavesABadOneEmpty()
    {
        String xml = "<ArrayOfPatientAccess>"
                + "<PatientAccess><AccountID>P2</AccountID><Name>Casey</Name><TillDateISO>2027-03-05</TillDateISO></PatientAccess>"
                + "<PatientAccess><AccountID>P3</AccountID><Name>Drew</Name><TillDateISO>05/03/2027</TillDateISO></PatientAccess>"
                + "</ArrayOfPatientAccess>";

        // This overload parses the text directly, by item tag.
        ObjectList<PatientAccess> accesses = XmlUtil.parseList(xml, "PatientAccess", PatientAccess.class);

        PatientAccess casey = accesses.getObjectList().get(0);
        assertEquals("P2", casey.getAccountId());
        Calendar till = new GregorianCalendar();
        // The ISO year-month-day text reads back as the same year, month and day in the local
        // calendar.
        till.setTime(casey.getTillDateISO());
        assertEquals(2027, till.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, till.get(Calendar.MONTH));
        assertEquals(5, till.get(Calendar.DAY_OF_MONTH));
        // A date in day/month/year form is not read; it leaves the date null instead of failing
        // the whole parse.
        assertNull(accesses.getObjectList().get(1).getTillDateISO());
    }

    @Test
    public void requestIsWrittenInItsNamespaceWithEscapedValues() throws Exception
    {
        // The password holds < and &, which the written XML must escape.
        String xml = new AuthenticatePasswordRequest("alice", "a<b&c").getXml(CustomAsyncTask.Namespace.MyChart_2010_Service);

        assertEquals("alice", XmlUtil.getFirstInstanceOfTag(xml, "Username"));
        assertEquals("a<b&c", XmlUtil.getFirstInstanceOfTag(xml, "Password"));
        // The root element carries the namespace chosen for the request.
        assertEquals(true, xml.contains("<Authenticate xmlns=\"urn:Epic-com:MyChartMobile.2010.Services\""));
        assertEquals(true, xml.contains("a&lt;b&amp;c"));
    }
}
