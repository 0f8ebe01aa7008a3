/*
 * Feeds XML responses to AppointmentListResult, XmlUtil.parseObject and Parcel, and checks the
 * objects that come out. The tests cover visits with their confirmation states, wait-list entries
 * whose offers point back to their entry, the offer sort order and the incremental-loading
 * tracker. They also cover a list under the AppointmentList name with empty numeric elements, an
 * offer sent through a Parcel, and the answer to an offer. The offer() helper builds the offer XML
 * that several tests share.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.utilities.XmlUtil;

/**
 * Reading the server's lists: visits, wait-list entries with their offers, where the past list
 * goes on, the confirmation states, offer states and their order, and an offer that comes back
 * from another screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentListResultTest
{
    /**
     * Provider XML reused in visits, linked visits, offers and the offer answer, so that provider
     * name and zone can be checked anywhere.
     */
    private static final String PROVIDER = "<Provider><Name>Luis Reyes, MD</Name><Department><Name>Heart Center</Name>"
            + "<TimeZone>America/Chicago</TimeZone></Department></Provider>";

    @Test
    public void readsVisitsEntriesAndWhereThePastListGoesOn() throws Exception
    {
        AppointmentListResult result = new AppointmentListResult();
        // parse is given the root element's name along with the parser.
        result.parse(XmlUtil.getParser("<GetFutureAppointmentsResponse xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\">"
                + "<Appointments>"
                + "<Appointment><CSN>1002</CSN><DAT>64002</DAT><DateTime>2027-01-05T14:00:00-06:00</DateTime><VisitType>Follow-Up Visit</VisitType>"
                + "<ConfirmStatus>3</ConfirmStatus><Providers>" + PROVIDER + "</Providers></Appointment>"
                + "<Appointment><CSN>1004</CSN><ConfirmStatus>1</ConfirmStatus></Appointment>"
                + "<Appointment><CSN>1005</CSN><ConfirmStatus>2</ConfirmStatus></Appointment>"
                + "<Appointment><CSN>1006</CSN><ConfirmStatus>yes</ConfirmStatus></Appointment>"
                + "</Appointments>"
                + "<WaitListEntries><WaitListEntry><CSN>W1002</CSN>"
                + "<LinkedAppointment><CSN>1002</CSN><VisitType><ID>7</ID><Name>Follow-Up Visit</Name></VisitType>"
                + "<Providers>" + PROVIDER + "</Providers><DateTime>2027-01-05T14:00:00-06:00</DateTime></LinkedAppointment>"
                + "<Offers>" + offer("O2", "Active", "2026-12-20T08:00:00-06:00") + offer("O1", "Expired", "2026-12-18T08:00:00-06:00")
                + offer("O3", "Withdrawn", null) + "</Offers>"
                + "</WaitListEntry></WaitListEntries>"
                + "<nextAppointmentMap><IncrementalLoadingTracker><Organization><OrganizationID>LIBRARYCHART</OrganizationID>"
                + "<IsExternal>false</IsExternal></Organization><NextItemID>5</NextItemID><Done>false</Done></IncrementalLoadingTracker></nextAppointmentMap>"
                + "</GetFutureAppointmentsResponse>"), "GetFutureAppointmentsResponse");

        List<Appointment> visits = result.getAppointments();
        // All four Appointment elements become visits, including the three that carry only a CSN
        // and a status.
        assertEquals(4, visits.size());
        Appointment first = visits.get(0);
        assertEquals("64002", first.getDat());
        assertEquals("Follow-Up Visit", first.getVisitTypeName(null));
        assertEquals("Luis Reyes, MD", first.getProvider().getName());
        // The visit's zone comes from the provider department's TimeZone element.
        assertEquals("America/Chicago", first.getTimeZone().getID());
        // "0" and "3" both mean not yet confirmed; text the app does not know gives no state.
        assertEquals(Appointment.AppointmentConfirmStatus.Unconfirmed, first.getConfirmStatus());
        // 1 gives Confirmed and 2 gives CannotBeConfirmed.
        assertEquals(Appointment.AppointmentConfirmStatus.Confirmed, visits.get(1).getConfirmStatus());
        assertEquals(Appointment.AppointmentConfirmStatus.CannotBeConfirmed, visits.get(2).getConfirmStatus());
        // The text "yes" is not a known status, so the state is null.
        assertNull(visits.get(3).getConfirmStatus());

        WaitListEntry entry = result.getEntries().get(0);
        // The linked visit comes from the LinkedAppointment element.
        assertEquals("1002", entry.getLinkedAppointment().getCsn());
        // Nothing in this entry fills the current visit, so it stays null.
        assertNull(entry.getCurrentAppointment());
        List<Offer> offers = entry.getOffers();
        for (Offer offer : offers)
        {
            // Parsing ties each offer to the very entry object it sits in, and gives it the
            // entry's CSN, since the Offer XML has none of its own.
            assertSame(entry, offer.getParent());
            assertEquals("W1002", offer.getWaitListCSN());
        }
        assertEquals(Offer.OfferStatus.Active, offers.get(0).getStatus());
        assertEquals(Offer.OfferStatus.Expired, offers.get(1).getStatus());
        // "Withdrawn" is not a status the app knows, so it becomes Unknown.
        assertEquals(Offer.OfferStatus.Unknown, offers.get(2).getStatus());

        // Offers are shown earliest first; one without a time goes last.
        List<Offer> sorted = new ArrayList<>(offers);
        Collections.sort(sorted);
        assertEquals("O1", sorted.get(0).getId());
        assertEquals("O2", sorted.get(1).getId());
        assertEquals("O3", sorted.get(2).getId());

        // The tracker says where the past list goes on: item 5 is next, the list is not done, and
        // the organization ID is read from the nested Organization element.
        assertEquals("5", result.getNextAppointmentsMap().get(0).getNextItemID());
        assertFalse(result.getNextAppointmentsMap().get(0).isDone());
        assertEquals("LIBRARYCHART", result.getNextAppointmentsMap().get(0).getOrganizationInfo().getOrganizationID());
    }

    @Test
    public void aListNamedAppointmentListWithEmptyNumbersIsReadUpToItsEnd() throws Exception
    {
        AppointmentListResult result = new AppointmentListResult();
        // No namespace and the AppointmentList name; the empty VisitCategory, SurgeryCount and
        // CannotJoinReason elements must not stop the parse.
        result.parse(XmlUtil.getParser("<GetFutureAppointmentsResponse><AppointmentList>"
                + "<Appointment><CSN>1002</CSN><VisitCategory></VisitCategory><SurgeryCount></SurgeryCount><CannotJoinReason></CannotJoinReason></Appointment>"
                + "</AppointmentList>"
                + "<WaitListEntries><WaitListEntry><CSN>W1002</CSN></WaitListEntry></WaitListEntries>"
                + "</GetFutureAppointmentsResponse>"), "GetFutureAppointmentsResponse");

        assertEquals("1002", result.getAppointments().get(0).getCsn());
        // An empty VisitCategory reads as Unknown.
        assertEquals(Appointment.VisitCategory.Unknown, result.getAppointments().get(0).getVisitCategory());
        // The wait-list entry after the list is still read, which shows the parse went on to the
        // end.
        assertEquals(1, result.getEntries().size());
    }

    @Test
    public void anOfferBackFromTheVisitScreenIsFoundInTheList() throws Exception
    {
        AppointmentListResult result = new AppointmentListResult();
        result.parse(XmlUtil.getParser("<GetFutureAppointmentsResponse><WaitListEntries><WaitListEntry><CSN>W1100</CSN><Offers>"
                + offer("O2", "Active", "2026-12-20T13:15:00-06:00") + "</Offers></WaitListEntry></WaitListEntries></GetFutureAppointmentsResponse>"),
                "GetFutureAppointmentsResponse");
        Offer offer = result.getEntries().get(0).getOffers().get(0);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(offer, 0);
        // The position is reset to 0 after writing so that the read starts at the offer's data.
        parcel.setDataPosition(0);
        Offer back = parcel.readParcelable(Offer.class.getClassLoader());
        parcel.recycle();

        // The parent entry does not travel through the Parcel, but the wait-list CSN does.
        assertNull(back.getParent());
        assertEquals("W1100", back.getWaitListCSN());
        // indexOf matches the copy to the original at index 0, so equality between offers does not
        // rest on the parent.
        assertEquals(0, result.getEntries().get(0).getOffers().indexOf(back));
        assertEquals(offer.getExpirationInstantUTC(), back.getExpirationInstantUTC());
    }

    @Test
    public void theAnswerToAnOfferCarriesTheMovedVisit() throws Exception
    {
        // The answer comes in the wait list's 2014 namespace, where the visit type is a structure.
        RespondToOfferResponse response = XmlUtil.parseObject("<RespondToOfferResponse xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\">"
                + "<Status>Success</Status><OfferStatus>Accepted</OfferStatus>"
                + "<Appointment><CSN>1102</CSN><DateTime>2026-12-17T08:00:00-06:00</DateTime><VisitType><ID>7</ID><Name>Follow-Up Visit</Name></VisitType>"
                + "<Providers>" + PROVIDER + "</Providers></Appointment></RespondToOfferResponse>", "RespondToOfferResponse", RespondToOfferResponse.class);
        assertEquals(RespondToOfferResponse.ResponseStatus.Success, response.getStatus());
        assertEquals(Offer.OfferStatus.Accepted, response.getOfferStatus());
        assertEquals("1102", response.getAppointment().getCsn());
        // The visit type's name is read from the nested VisitType structure.
        assertEquals("Follow-Up Visit", response.getAppointment().getVisitTypeName(null));
        assertEquals("Luis Reyes, MD", response.getAppointment().getProvider().getName());

        RespondToOfferResponse refused = XmlUtil.parseObject("<RespondToOfferResponse><Status>Failure</Status><OfferStatus>Expired</OfferStatus>"
                + "</RespondToOfferResponse>", "RespondToOfferResponse", RespondToOfferResponse.class);
        assertEquals(RespondToOfferResponse.ResponseStatus.Failure, refused.getStatus());
        assertEquals(Offer.OfferStatus.Expired, refused.getOfferStatus());
        // A failed answer has no Appointment element, so the moved visit is null.
        assertNull(refused.getAppointment());
    }

    /**
     * Builds one Offer element. Every offer has the same expiration instant. A null time leaves
     * out OfferedAppointment entirely, which is how O3 gets no time. The offered visit's CSN is
     * "1" followed by the id, for example "1O2".
     */
    private static String offer(String id, String status, String time)
    {
        return "<Offer><ID>" + id + "</ID><Status>" + status + "</Status><ExpirationInstantUTC>2026-12-17T04:00:00Z</ExpirationInstantUTC>"
                + (time == null ? "" : "<OfferedAppointment><CSN>1" + id + "</CSN><VisitType><Name>Office Visit</Name></VisitType>"
                + "<Providers>" + PROVIDER + "</Providers><DateTime>" + time + "</DateTime></OfferedAppointment>")
                + "</Offer>";
    }
}
