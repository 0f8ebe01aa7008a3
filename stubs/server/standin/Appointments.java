package standin;

import static standin.StandInServer.str;
import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.WebPages.link;
import static standin.WebPages.page;
import static standin.WebPages.redirect;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * Appointments: upcoming and past visits, wait-list offers, confirming, cancelling, visit
 * summaries, the visit guide, video visits, the links shown on a visit and the web pages of their
 * modes (scheduling, e-check-in, questionnaires, On My Way), which {@link WebPages} opens.
 * <p>
 * Seed times are days from today and a wall time in the department's zone, so the visits stay
 * upcoming or past whenever the server runs.
 */
final class Appointments
{
    /** Past visits per page. */
    static final int PAST_PAGE_SIZE = 5;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private Appointments()
    {
    }

    static void register(StandInServer server)
    {
        server.route("POST Visits/FutureAppointments", request -> futureAppointments(server, request));
        server.route("POST Visits/FutureAppointmentDetails", request -> futureDetails(server, request));
        server.route("POST Visits/PastAppointments", request -> pastAppointments(server, request));
        server.route("POST Visits/PastAppointmentDetails", request -> pastDetails(server, request));
        server.route("GET visits/guide", request -> visitGuide(server, request));
        server.route("GET confirmAppointment", request -> confirm(server, request));
        server.route("POST Visits/AddAppointmentToWaitList", request -> waitList(server, request));
        server.route("POST Visits/RespondToOffer", request -> respondToOffer(server, request));
        server.route("POST Visits/MarkOffersAsViewed", request -> offersViewed(server, request));
        server.route("POST linkedAppointments", request -> linkedAppointments(server, request));
        server.route("POST cancelAppointment", request -> cancel(server, request, true));
        server.route("POST cancelAppointmentRequest", request -> cancel(server, request, false));
        server.route("POST Telemedicine/Initialize", request -> videoInitialize(server, request));
        server.route("POST Telemedicine/SetConnectionStatus", request -> videoStatus(server, request));
        server.route("GET Scheduling/OpenSlots", request -> openSlots(server, request));
        server.route("POST Scheduling/ScheduleSlot", request -> scheduleSlot(server, request));
        WebPages.pages(Appointments::webPage, "Scheduling", "Reschedule", "CareTeamDirectScheduling", "CareTeamApptRequest",
                "MessageAppointmentMake", "Ticket", "Echeckin", "ApptDetails", "AppointmentQuestionnaires", "OnMyWay", "avs");
    }

    //region State

    /** The patient's visits, upcoming and past; null without a valid ticket. */
    private static JsonArray visits(StandInServer server, JsonObject patient)
    {
        JsonObject all = server.state.getAsJsonObject("appointments");
        String id = patient.get("id").getAsString();
        if (!all.has(id))
        {
            all.add(id, new JsonArray());
        }
        return all.getAsJsonArray(id);
    }

    private static JsonArray entries(StandInServer server, JsonObject patient)
    {
        JsonObject all = server.state.getAsJsonObject("apptWaitList");
        String id = patient.get("id").getAsString();
        if (!all.has(id))
        {
            all.add(id, new JsonArray());
        }
        return all.getAsJsonArray(id);
    }

    private static JsonObject find(JsonArray list, String key, String value)
    {
        for (JsonElement item : list)
        {
            if (value != null && value.equals(str(item.getAsJsonObject(), key)))
            {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean bool(JsonObject object, String key)
    {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    private static int num(JsonObject object, String key, int otherwise)
    {
        return object.has(key) ? object.get(key).getAsInt() : otherwise;
    }

    private static JsonObject provider(StandInServer server, JsonObject visit)
    {
        return server.state.getAsJsonObject("apptProviders").getAsJsonObject(str(visit, "provider"));
    }

    private static JsonObject department(StandInServer server, JsonObject provider)
    {
        return server.state.getAsJsonObject("apptDepartments").getAsJsonObject(str(provider, "department"));
    }

    private static ZoneId zone(StandInServer server, JsonObject visit)
    {
        return ZoneId.of(str(department(server, provider(server, visit)), "timeZone"));
    }

    /** When the visit (or offered slot) starts: its day from today at its wall time. */
    static ZonedDateTime start(StandInServer server, JsonObject visit)
    {
        ZoneId zone = zone(server, visit);
        return LocalDate.now(zone).plusDays(num(visit, "day", 0)).atTime(LocalTime.parse(str(visit, "time"))).atZone(zone);
    }

    /**
     * Dates the visit (its provider named) the minutes from now: the day from today and the wall
     * time in its department's zone, which passes midnight into the next day.
     */
    static void startIn(StandInServer server, JsonObject visit, int minutes)
    {
        ZonedDateTime now = ZonedDateTime.now(zone(server, visit));
        ZonedDateTime start = now.plusMinutes(minutes);
        visit.addProperty("day", ChronoUnit.DAYS.between(now.toLocalDate(), start.toLocalDate()));
        visit.addProperty("time", start.toLocalTime().truncatedTo(ChronoUnit.MINUTES).toString());
    }

    private static boolean isUpcoming(StandInServer server, JsonObject visit)
    {
        return start(server, visit).toInstant().isAfter(Instant.now());
    }

    private static List<JsonObject> sorted(StandInServer server, JsonArray visits, boolean upcoming)
    {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement visit : visits)
        {
            if (isUpcoming(server, visit.getAsJsonObject()) == upcoming)
            {
                list.add(visit.getAsJsonObject());
            }
        }
        Comparator<JsonObject> byStart = Comparator.comparing(visit -> start(server, visit).toInstant());
        list.sort(upcoming ? byStart : byStart.reversed());
        return list;
    }

    private static String userName(StandInServer server, Request request)
    {
        String self = server.user(request.user).getAsJsonArray("patients").get(0).getAsString();
        return server.patientById(self).get("name").getAsString();
    }

    //endregion

    //region Writing XML

    private static String department(StandInServer server, String key)
    {
        JsonObject department = server.state.getAsJsonObject("apptDepartments").getAsJsonObject(key);
        return parent("Department",
                el("ID", str(department, "id")),
                el("Name", str(department, "name")),
                el("Phone", str(department, "phone")),
                department.has("center") ? parent("Center", el("ID", str(department.getAsJsonObject("center"), "id")),
                        el("Name", str(department.getAsJsonObject("center"), "name"))) : "",
                parent("Address",
                        parent("Street", el("string", str(department, "street"))),
                        el("City", str(department, "city")),
                        el("State", str(department, "state")),
                        el("Zip", str(department, "zip"))),
                el("DisplayAddress", str(department, "street") + "\n" + str(department, "city") + ", " + str(department, "state") + " " + str(department, "zip")),
                el("TimeZone", str(department, "timeZone")),
                department.has("latitude") ? el("Latitude", str(department, "latitude")) : "",
                department.has("longitude") ? el("Longitude", str(department, "longitude")) : "",
                department.has("arrivalLocation") ? el("ArrivalLocation", str(department, "arrivalLocation")) : "");
    }

    private static String provider(StandInServer server, String key)
    {
        JsonObject provider = server.state.getAsJsonObject("apptProviders").getAsJsonObject(key);
        return parent("Provider",
                el("ID", str(provider, "id")),
                el("Name", str(provider, "name")),
                el("Type", str(provider, "type")),
                department(server, str(provider, "department")));
    }

    private static String orgInfo(StandInServer server, JsonObject visit)
    {
        String org = str(visit, "org");
        if (org == null)
        {
            JsonObject home = server.state.getAsJsonObject("org");
            return parent("orgInfo", el("OrganizationID", str(home, "orgId")), el("OrganizationName", str(home, "name")), el("IsExternal", "false"));
        }
        JsonObject external = server.state.getAsJsonObject("apptOrganizations").getAsJsonObject(org);
        return parent("orgInfo", el("OrganizationID", org), el("OrganizationName", str(external, "name")), el("IsExternal", "true"));
    }

    /**
     * A visit as the Appointment parser reads it. In the 2014 namespace the visit type is a
     * structured element, in the others its name.
     */
    static String appointment(StandInServer server, JsonObject visit, int year)
    {
        ZonedDateTime start = start(server, visit);
        boolean upcoming = start.toInstant().isAfter(Instant.now());
        StringBuilder xml = new StringBuilder();
        xml.append(el("CSN", str(visit, "csn"))).append(el("DAT", str(visit, "dat")));
        xml.append(el("DateTime", ISO.format(start)));
        xml.append(year == 2014 ? parent("VisitType", el("ID", str(visit, "csn")), el("Name", str(visit, "visitType"))) : el("VisitType", str(visit, "visitType")));
        xml.append(el("VisitCategory", upcoming ? "1" : "3"));
        xml.append(parent("Providers", provider(server, str(visit, "provider"))));
        xml.append(el("DurationMinutes", num(visit, "minutes", 30))).append(el("CanDisplayDuration", "true"));
        xml.append(orgInfo(server, visit));
        JsonObject avs = visit.has("avs") ? visit.getAsJsonObject("avs") : new JsonObject();
        xml.append(el("PatientInstruction", upcoming ? str(visit, "instructions") : str(avs, "instructions")));
        if (upcoming)
        {
            xml.append(el("ArrivalDateTime", ISO.format(start.minusMinutes(num(visit, "arriveEarly", 0)))));
            xml.append(el("ConfirmStatus", num(visit, "confirm", 2)));
            xml.append(el("CancelDirectAllowed", bool(visit, "cancelDirect")));
            xml.append(el("CancelRequestAllowed", bool(visit, "cancelRequest")));
            xml.append(el("CancelRequestSent", bool(visit, "cancelRequestSent")));
            xml.append(el("ECheckInStatus", num(visit, "echeckin", 1)));
            xml.append(el("ArrivalStatus", num(visit, "arrivalStatus", 0)));
            xml.append(el("IsTelemedicine", bool(visit, "telemedicine")));
            if (bool(visit, "telemedicine"))
            {
                xml.append(el("VendorID", num(visit, "vendor", 0))).append(el("FdiID", num(visit, "fdi", 0)));
                xml.append(el("CanJoinVideoVisit", bool(visit, "canJoinVideo")));
                xml.append(el("CannotJoinReason", bool(visit, "canJoinVideo") ? 0 : 1));
            }
            xml.append(el("CanAddToWaitList", bool(visit, "waitList") && !bool(visit, "onWaitList")));
            xml.append(el("IsOnWaitList", bool(visit, "onWaitList")));
            xml.append(el("CanReschedule", bool(visit, "canReschedule")));
            xml.append(el("HasPVG", bool(visit, "pvg")));
            xml.append(el("AreAdditionalStepsRequired", bool(visit, "additionalSteps")));
            xml.append(el("IsOnDemand", bool(visit, "onDemand")));
            if (visit.has("copay"))
            {
                JsonObject copay = visit.getAsJsonObject("copay");
                xml.append(parent("Copay", el("Amount", str(copay, "amount")), el("AmountPaid", str(copay, "paid")),
                        el("IsPaid", "false"), el("EnablePayment", bool(copay, "enablePayment"))));
            }
            if (visit.has("questionnaires"))
            {
                StringBuilder questionnaires = new StringBuilder();
                for (JsonElement questionnaire : visit.getAsJsonArray("questionnaires"))
                {
                    questionnaires.append(parent("Questionnaire", el("IsFilled", bool(questionnaire.getAsJsonObject(), "filled"))));
                }
                xml.append(parent("Questionnaires", questionnaires.toString()));
            }
            if (visit.has("additionalActions"))
            {
                StringBuilder actions = new StringBuilder();
                for (JsonElement action : visit.getAsJsonArray("additionalActions"))
                {
                    actions.append(el("string", action.getAsString()));
                }
                xml.append(parent("AdditionalActions", actions.toString()));
            }
        }
        else
        {
            xml.append(el("IsNotViewed", bool(visit, "notViewed")));
            xml.append(el("IsClinicalInformationAvailable", bool(visit, "clinicalInfo")));
            xml.append(el("IsCanceled", bool(visit, "canceled")));
            xml.append(el("HasMOAVS", bool(visit, "moavs")));
        }
        return parent("Appointment", xml.toString());
    }

    /** A visit or an offered slot as the wait list's AutoWaitListAppointment parser reads it. */
    private static String waitListAppointment(StandInServer server, String name, JsonObject visit)
    {
        return parent(name,
                el("CSN", str(visit, "csn")),
                parent("VisitType", el("ID", str(visit, "csn")), el("Name", str(visit, "visitType"))),
                parent("Providers", provider(server, str(visit, "provider"))),
                el("DateTime", ISO.format(start(server, visit))));
    }

    /** Active offers whose time ran out are expired. */
    private static String offerStatus(JsonObject offer)
    {
        if ("Active".equals(str(offer, "status")) && Instant.parse(str(offer, "expires")).isBefore(Instant.now()))
        {
            offer.addProperty("status", "Expired");
        }
        return str(offer, "status");
    }

    /** Gives each seeded offer its expiry instant, once. */
    private static void settleOffers(JsonArray entries)
    {
        for (JsonElement entry : entries)
        {
            for (JsonElement offer : entry.getAsJsonObject().getAsJsonArray("offers"))
            {
                JsonObject o = offer.getAsJsonObject();
                if (!o.has("expires"))
                {
                    o.addProperty("expires", Instant.now().plus(num(o, "expiresInHours", 24), ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
                }
            }
        }
    }

    private static String waitListEntry(StandInServer server, JsonArray visits, JsonObject entry)
    {
        StringBuilder offers = new StringBuilder();
        for (JsonElement element : entry.getAsJsonArray("offers"))
        {
            JsonObject offer = element.getAsJsonObject();
            String status = offerStatus(offer);
            // An answered offer is shown until the patient has seen it.
            if (!"Active".equals(status) && bool(offer, "viewed"))
            {
                continue;
            }
            offers.append(parent("Offer",
                    el("ID", str(offer, "id")),
                    el("WaitListCSN", str(entry, "csn")),
                    el("Status", status),
                    el("ExpirationInstantUTC", str(offer, "expires")),
                    waitListAppointment(server, "OfferedAppointment", offer),
                    offer.has("respondedBy") ? parent("RespondingMyChartUser", el("Name", str(offer, "respondedBy"))) : ""));
        }
        JsonObject linked = find(visits, "csn", str(entry, "linked"));
        JsonObject current = find(visits, "csn", str(entry, "current"));
        return parent("WaitListEntry",
                el("CSN", str(entry, "csn")),
                linked != null ? waitListAppointment(server, "LinkedAppointment", linked) : "",
                current != null ? waitListAppointment(server, "CurrentAppointment", current) : "",
                parent("Offers", offers.toString()));
    }

    //endregion

    //region Lists and details

    private static Response futureAppointments(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        boolean showExternal = !"false".equals(request.xml("showExternal"));
        JsonArray visits = visits(server, patient);
        StringBuilder appointments = new StringBuilder();
        for (JsonObject visit : sorted(server, visits, true))
        {
            if (showExternal || str(visit, "org") == null)
            {
                appointments.append(appointment(server, visit, request.year));
            }
        }
        JsonArray entries = entries(server, patient);
        settleOffers(entries);
        StringBuilder waitList = new StringBuilder();
        for (JsonElement entry : entries)
        {
            waitList.append(waitListEntry(server, visits, entry.getAsJsonObject()));
        }
        return Response.xml(root("GetFutureAppointmentsResponse", request.year,
                parent("Appointments", appointments.toString()),
                parent("WaitListEntries", waitList.toString())));
    }

    private static Response futureDetails(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        String csn = "true".equals(request.xml("IsCSNEncrypted")) ? decrypt(request.xml("CSN")) : request.xml("CSN");
        JsonObject visit = find(visits(server, patient), "csn", csn);
        if (visit == null || !isUpcoming(server, visit))
        {
            // No such upcoming visit: a response without an appointment.
            return Response.xml(root("GetFutureAppointmentDetailsResponse", request.year));
        }
        return Response.xml(root("GetFutureAppointmentDetailsResponse", request.year, appointment(server, visit, request.year)));
    }

    private static Response pastAppointments(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject org = server.state.getAsJsonObject("org");
        int from = 0;
        String next = request.xml("NextItemID");
        if (next != null && !next.isEmpty())
        {
            if ("true".equals(request.xml("Done")))
            {
                return Response.xml(root("GetPastAppointmentsResponse", request.year, parent("Appointments"), parent("nextAppointmentMap")));
            }
            from = Integer.parseInt(next);
        }
        List<JsonObject> past = sorted(server, visits(server, patient), false);
        int to = Math.min(past.size(), from + PAST_PAGE_SIZE);
        StringBuilder appointments = new StringBuilder();
        for (JsonObject visit : past.subList(Math.min(from, to), to))
        {
            appointments.append(appointment(server, visit, request.year));
        }
        String tracker = parent("IncrementalLoadingTracker",
                parent("Organization", el("OrganizationID", str(org, "orgId")), el("OrganizationName", str(org, "name")), el("IsExternal", "false")),
                el("NextItemID", to),
                el("Done", to >= past.size()));
        return Response.xml(root("GetPastAppointmentsResponse", request.year,
                parent("Appointments", appointments.toString()),
                parent("nextAppointmentMap", tracker)));
    }

    private static String strings(String name, JsonObject avs, String key)
    {
        StringBuilder items = new StringBuilder();
        if (avs.has(key))
        {
            for (JsonElement item : avs.getAsJsonArray(key))
            {
                items.append(el("string", item.getAsString()));
            }
        }
        return parent(name, items.toString());
    }

    private static Response pastDetails(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject visit = find(visits(server, patient), "dat", request.xml("DAT"));
        if (visit == null || isUpcoming(server, visit))
        {
            return Response.xml(root("GetPastAppointmentDetailsResponse", request.year));
        }
        // Reading the summary is viewing it.
        visit.remove("notViewed");
        JsonObject avs = visit.has("avs") ? visit.getAsJsonObject("avs") : new JsonObject();
        StringBuilder medications = new StringBuilder();
        if (avs.has("medications"))
        {
            for (JsonElement medication : avs.getAsJsonArray("medications"))
            {
                medications.append(parent("Medication", el("Name", medication.getAsString())));
            }
        }
        StringBuilder vitals = new StringBuilder();
        if (avs.has("vitals"))
        {
            for (Map.Entry<String, JsonElement> vital : avs.getAsJsonObject("vitals").entrySet())
            {
                vitals.append(el(vital.getKey(), vital.getValue().getAsString()));
            }
        }
        StringBuilder pdfs = new StringBuilder();
        if (avs.has("pdfs"))
        {
            for (JsonElement name : avs.getAsJsonArray("pdfs"))
            {
                pdfs.append(parent("AvsPdf", el("FileName", name.getAsString()),
                        el("FileBlob", Base64.getEncoder().encodeToString(pdf(name.getAsString() + " for " + str(visit, "visitType"))))));
            }
        }
        return Response.xml(root("GetPastAppointmentDetailsResponse", request.year,
                appointment(server, visit, request.year),
                strings("ReasonsForVisit", avs, "reasons"),
                strings("Diagnoses", avs, "diagnoses"),
                parent("Medications", medications.toString()),
                parent("Vitals", vitals.toString()),
                el("FollowUpInstructions", str(avs, "followUp")),
                parent("AvsPdfs", pdfs.toString())));
    }

    private static Response visitGuide(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        return Response.xml(root("GetPatientVisitGuideResponse", request.year,
                el("Data", Base64.getEncoder().encodeToString(pdf("Visit guide for " + patient.get("name").getAsString())))));
    }

    /** A one-page PDF showing the text. */
    static byte[] pdf(String text)
    {
        String stream = "BT /F1 18 Tf 72 720 Td (" + text.replace("(", "").replace(")", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++)
        {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
        {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    //endregion

    //region Changes

    private static Response confirm(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject visit = find(visits(server, patient), "dat", request.args.isEmpty() ? null : request.args.get(0));
        if (visit == null || num(visit, "confirm", 2) == 2 || !isUpcoming(server, visit))
        {
            return Response.status(400);
        }
        visit.addProperty("confirm", 1);
        return Response.xml("<boolean>true</boolean>");
    }

    private static Response waitList(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject visit = find(visits(server, patient), "csn", request.xml("CSN"));
        boolean add = "1".equals(request.xml("AddRemove"));
        boolean done = visit != null && isUpcoming(server, visit) && bool(visit, "waitList");
        if (done)
        {
            visit.addProperty("onWaitList", add);
        }
        return Response.xml(root("AddAppointmentToWaitListResponse", request.year, el("Success", done)));
    }

    private static JsonObject offer(JsonObject entry, String id)
    {
        return entry == null ? null : find(entry.getAsJsonArray("offers"), "id", id);
    }

    private static Response respondToOffer(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonArray visits = visits(server, patient);
        JsonArray entries = entries(server, patient);
        settleOffers(entries);
        String offerXml = Xml.first(request.body, "Offer");
        JsonObject entry = find(entries, "csn", Xml.first(offerXml, "WaitListCSN"));
        JsonObject offer = offer(entry, Xml.first(offerXml, "ID"));
        markViewed(entries, Xml.first(request.body, "ViewedOffers"));
        if (offer == null)
        {
            return Response.xml(root("RespondToOfferResponse", request.year, el("Status", "Failure"), el("OfferStatus", "Deleted")));
        }
        String status = offerStatus(offer);
        if (!"Active".equals(status))
        {
            // Answered before (here or elsewhere) or run out.
            JsonObject current = find(visits, "csn", str(entry, "current"));
            return Response.xml(root("RespondToOfferResponse", request.year, el("Status", "Failure"), el("OfferStatus", status),
                    "Accepted".equals(status) && current != null ? appointment(server, current, request.year) : ""));
        }
        offer.addProperty("respondedBy", userName(server, request));
        if (!"true".equals(request.xml("IsAccept")))
        {
            offer.addProperty("status", "Declined");
            return Response.xml(root("RespondToOfferResponse", request.year, el("Status", "Success"), el("OfferStatus", "Declined")));
        }
        offer.addProperty("status", "Accepted");
        // The visit moves to the offered time; without a linked visit the offer books a new one.
        JsonObject visit = find(visits, "csn", str(entry, "linked"));
        if (visit == null)
        {
            visit = new JsonObject();
            visit.addProperty("confirm", 0);
            visit.addProperty("cancelDirect", true);
            visits.add(visit);
        }
        for (String key : new String[] {"csn", "day", "time", "minutes", "visitType", "provider"})
        {
            visit.add(key, offer.get(key));
        }
        visit.addProperty("dat", "6" + str(offer, "csn"));
        visit.addProperty("onWaitList", false);
        entry.remove("linked");
        entry.addProperty("current", str(offer, "csn"));
        return Response.xml(root("RespondToOfferResponse", request.year, el("Status", "Success"), el("OfferStatus", "Accepted"),
                appointment(server, visit, request.year)));
    }

    private static void markViewed(JsonArray entries, String keys)
    {
        if (keys == null)
        {
            return;
        }
        for (String key : Xml.all(keys, "OfferKey"))
        {
            JsonObject offer = offer(find(entries, "csn", Xml.first(key, "WaitListCSN")), Xml.first(key, "ID"));
            if (offer != null)
            {
                offer.addProperty("viewed", true);
            }
        }
    }

    private static Response offersViewed(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        markViewed(entries(server, patient), Xml.first(request.body, "Offers"));
        return Response.xml(root("MarkOffersAsViewedResponse", request.year));
    }

    /** The visits cancelled together with this one: those linked to it, or it is linked to. */
    private static List<JsonObject> linked(JsonArray visits, JsonObject visit)
    {
        List<JsonObject> linked = new ArrayList<>();
        for (JsonElement element : visits)
        {
            JsonObject other = element.getAsJsonObject();
            if (other != visit && (str(visit, "csn").equals(str(other, "linkedTo")) || str(other, "csn").equals(str(visit, "linkedTo"))))
            {
                linked.add(other);
            }
        }
        return linked;
    }

    private static Response linkedAppointments(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonArray visits = visits(server, patient);
        JsonObject visit = find(visits, "dat", request.xml("Dat"));
        if (visit == null || !isUpcoming(server, visit))
        {
            return Response.status(404);
        }
        StringBuilder appointments = new StringBuilder();
        for (JsonObject other : linked(visits, visit))
        {
            appointments.append(appointment(server, other, request.year));
        }
        StringBuilder reasons = new StringBuilder();
        for (JsonElement reason : server.state.getAsJsonArray("apptCancelReasons"))
        {
            reasons.append(parent("CancelReason", el("ID", str(reason.getAsJsonObject(), "id")), el("Name", str(reason.getAsJsonObject(), "name"))));
        }
        return Response.xml(root("LinkedAppointments", request.year,
                parent("Appointments", appointments.toString()),
                parent("CancelReasons", reasons.toString()),
                el("AllowComments", "true"),
                el("CancelReasonRequired", "true")));
    }

    private static Response cancel(StandInServer server, Request request, boolean direct)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonArray visits = visits(server, patient);
        List<JsonObject> cancelled = new ArrayList<>();
        for (String dat : Xml.all(request.body, "Dat"))
        {
            JsonObject visit = find(visits, "dat", dat);
            if (visit == null || !isUpcoming(server, visit) || !bool(visit, direct ? "cancelDirect" : "cancelRequest") || bool(visit, "cancelRequestSent"))
            {
                return Response.xml("<boolean>false</boolean>");
            }
            cancelled.add(visit);
        }
        if (cancelled.isEmpty())
        {
            return Response.xml("<boolean>false</boolean>");
        }
        if (direct)
        {
            String reason = request.xml("Reason");
            if (reason == null || find(server.state.getAsJsonArray("apptCancelReasons"), "id", reason) == null || reason.isEmpty())
            {
                return Response.xml("<boolean>false</boolean>");
            }
            // A direct cancel takes the visit and the ones linked to it off the schedule.
            for (JsonObject visit : cancelled)
            {
                for (JsonObject other : linked(visits, visit))
                {
                    visits.remove(other);
                }
                visits.remove(visit);
            }
        }
        else
        {
            for (JsonObject visit : cancelled)
            {
                visit.addProperty("cancelRequestSent", true);
                visit.addProperty("cancelComment", request.xml("Comment"));
            }
        }
        return Response.xml("<boolean>true</boolean>");
    }

    //endregion

    //region Scheduling

    /**
     * Books the open time for the patient: it is no longer open, and the visit moved to it (or a
     * new one) is at its time.
     */
    private static JsonObject book(StandInServer server, JsonArray visits, JsonObject slot, JsonObject moved)
    {
        server.state.getAsJsonArray("apptSlots").remove(slot);
        JsonObject booked = moved != null ? moved : new JsonObject();
        for (String key : new String[] {"csn", "day", "time", "minutes", "visitType", "provider"})
        {
            booked.add(key, slot.get(key));
        }
        booked.addProperty("dat", "6" + str(slot, "csn"));
        if (moved == null)
        {
            booked.addProperty("confirm", 0);
            booked.addProperty("cancelDirect", true);
            booked.addProperty("canReschedule", true);
            visits.add(booked);
        }
        return booked;
    }

    /**
     * The open times as the app's slot parser reads them: each a time with one appointment, of one
     * pool, of one option, booked with the provider in the provider's department.
     */
    private static Response openSlots(StandInServer server, Request request)
    {
        if (server.patient(request) == null)
        {
            return Response.status(401);
        }
        // The open times still to come, soonest first: the same ones the scheduling pages list.
        StringBuilder slots = new StringBuilder();
        for (JsonObject slot : sorted(server, server.state.getAsJsonArray("apptSlots"), true))
        {
            JsonObject provider = provider(server, slot);
            slots.append(parent("Slot",
                    el("Time", ISO.format(start(server, slot))),
                    parent("Appointments", parent("SlotAppointment", parent("Pools", parent("SlotAppointmentPool", parent("Options",
                            parent("SlotAppointmentPoolOption", parent("Resource",
                                    department(server, str(provider, "department")), provider(server, str(slot, "provider")))))))))));
        }
        return Response.xml(root("GetOpenSlotsResponse", request.year, parent("Slots", slots.toString())));
    }

    /**
     * Books the open time the request names (its wall time in the department, the department and
     * the provider); a time that is no longer open is refused.
     */
    private static Response scheduleSlot(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        for (JsonObject slot : sorted(server, server.state.getAsJsonArray("apptSlots"), true))
        {
            JsonObject provider = provider(server, slot);
            if (str(provider, "id").equals(request.xml("ProviderID"))
                    && str(department(server, provider), "id").equals(request.xml("DepartmentID"))
                    && DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(start(server, slot)).equals(request.xml("Time")))
            {
                book(server, visits(server, patient), slot, null);
                return Response.xml(root("ScheduleSlotResponse", request.year, el("Success", true)));
            }
        }
        return Response.xml(root("ScheduleSlotResponse", request.year, el("Success", false)));
    }

    //endregion

    //region Video visits

    private static Response videoInitialize(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject visit = find(visits(server, patient), "dat", request.xml("Dat"));
        if (visit == null || !bool(visit, "telemedicine") || !isUpcoming(server, visit))
        {
            return Response.xml(root("InitializeResponse", request.year, el("Status", "0"), el("CanJoinVideoVisit", "false"), el("CannotJoinReason", "1")));
        }
        if ("joined".equals(str(visit, "videoStatus")))
        {
            return Response.xml(root("InitializeResponse", request.year, el("Status", "0"), el("CanJoinVideoVisit", "true"),
                    parent("Error", el("ID", "1"))));
        }
        if (!bool(visit, "canJoinVideo"))
        {
            return Response.xml(root("InitializeResponse", request.year, el("Status", "0"), el("CanJoinVideoVisit", "false"), el("CannotJoinReason", "1")));
        }
        String key = UUID.randomUUID().toString();
        visit.addProperty("videoKey", key);
        return Response.xml(root("InitializeResponse", request.year,
                el("Status", "1"),
                el("VideoVisitKey", key),
                el("StreamingStatus", "1"),
                parent("Vendor", el("ID", num(visit, "vendor", 0))),
                el("CanJoinVideoVisit", "true"),
                el("CannotJoinReason", "0")));
    }

    private static Response videoStatus(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject visit = find(visits(server, patient), "dat", request.xml("Dat"));
        if (visit == null || request.xml("VideoVisitKey") == null || !request.xml("VideoVisitKey").equals(str(visit, "videoKey")))
        {
            return Response.status(400);
        }
        visit.addProperty("videoStatus", "1".equals(request.xml("ConnectionStatus")) ? "joined" : "hungup");
        return Response.xml(root("TelemedicineSetConnectionStatusResponse", request.year));
    }

    //endregion

    //region Links and web pages

    /** The CSN the web pages hand to the app, which it sends back marked as encrypted. */
    static String encrypt(String csn)
    {
        return "WP" + Base64.getUrlEncoder().withoutPadding().encodeToString(csn.getBytes(StandardCharsets.UTF_8));
    }

    private static String decrypt(String eCsn)
    {
        try
        {
            return eCsn != null && eCsn.startsWith("WP") ? new String(Base64.getUrlDecoder().decode(eCsn.substring(2)), StandardCharsets.UTF_8) : null;
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    private static String when(StandInServer server, JsonObject visit)
    {
        return DateTimeFormatter.ofPattern("EEEE, MMMM d 'at' h:mm a").format(start(server, visit));
    }

    /**
     * The web pages the login tokens open: each shows what the patient can do in its mode, and
     * its links make the change and lead to the page whose address tells the app the flow is done.
     */
    private static Response webPage(StandInServer server, Request request, WebPages.Opened opened)
    {
        JsonArray visits = visits(server, opened.patient);
        String here = opened.here;
        String mode = opened.mode;
        String action = request.query.getOrDefault("do", "");
        JsonObject visit = find(visits, "csn", request.query.get("csn"));
        switch (action)
        {
            case "book":
            {
                JsonObject slot = find(server.state.getAsJsonArray("apptSlots"), "id", request.query.get("slot"));
                if (slot == null)
                {
                    return page("Schedule an Appointment", "<p>This time is no longer open.</p>");
                }
                JsonObject booked = book(server, visits, slot, visit != null && "Reschedule".equals(mode) ? visit : null);
                Messages.taskDone(server, opened.patient, request.query.get("mid"), request.query.get("task"));
                return redirect(here + "&mode=apptmake&workflowcomplete=1&eCSN=" + encrypt(str(booked, "csn")));
            }
            case "ondemand":
            {
                JsonObject now = new JsonObject();
                now.addProperty("csn", "18" + (visits.size() + 10));
                now.addProperty("dat", "68" + (visits.size() + 10));
                now.addProperty("minutes", 15);
                now.addProperty("visitType", "On Demand Video Visit");
                now.addProperty("provider", "PARK");
                startIn(server, now, 5);
                now.addProperty("telemedicine", true);
                now.addProperty("onDemand", true);
                now.addProperty("vendor", 1);
                now.addProperty("canJoinVideo", true);
                visits.add(now);
                return redirect(here + "&mode=OnDemandTelehealth&workflowcomplete=1&eCSN=" + encrypt(str(now, "csn")));
            }
            case "checkin":
                if (visit != null)
                {
                    visit.addProperty("echeckin", 5);
                    visit.addProperty("additionalSteps", bool(visit, "stepsAfterCheckIn"));
                }
                return redirect(here + "&mode=" + mode + "&csn=" + request.query.get("csn") + "&moworkflow=complete");
            case "steps":
                if (visit != null)
                {
                    visit.addProperty("additionalSteps", false);
                }
                return redirect(here + "&mode=" + mode + "&csn=" + request.query.get("csn") + "&moworkflow=complete");
            case "questionnaires":
                if (visit != null && visit.has("questionnaires"))
                {
                    for (JsonElement questionnaire : visit.getAsJsonArray("questionnaires"))
                    {
                        questionnaire.getAsJsonObject().addProperty("filled", true);
                    }
                }
                return redirect(here + "&mode=" + mode + "&csn=" + request.query.get("csn") + "&moworkflow=complete");
            default:
                break;
        }
        String done = "1".equals(request.query.get("workflowcomplete")) || "complete".equals(request.query.get("moworkflow")) ? "<p>All done.</p>" : "";
        switch (mode)
        {
            case "Echeckin":
                return page("eCheck-In", done + (visit == null || num(visit, "echeckin", 1) == 5 ? "" : link(here + "&do=checkin&csn=" + str(visit, "csn"), "Submit eCheck-In")));
            case "ApptDetails":
                return page("Additional Steps", done + (visit == null || !bool(visit, "additionalSteps") ? "" : link(here + "&do=steps&csn=" + str(visit, "csn"), "Finish the additional steps")));
            case "AppointmentQuestionnaires":
                return page("Questionnaires", done + (visit == null ? "" : link(here + "&do=questionnaires&csn=" + str(visit, "csn"), "Submit questionnaires")));
            case "OnMyWay":
            {
                StringBuilder body = new StringBuilder();
                for (JsonObject upcoming : sorted(server, visits, true))
                {
                    if (!bool(upcoming, "telemedicine") && str(upcoming, "org") == null)
                    {
                        JsonObject department = department(server, provider(server, upcoming));
                        String address = str(department, "street") + ", " + str(department, "city") + ", " + str(department, "state");
                        body.append(link(here + "&mode=OnMyWay&destination=" + URLEncoder.encode(address, StandardCharsets.UTF_8),
                                "Directions to " + str(department, "name") + " for " + str(upcoming, "visitType") + " on " + when(server, upcoming)));
                    }
                }
                return page("On My Way", body.toString());
            }
            case "avs":
                return page("Visit Summary", visit == null ? "" : "<p>" + Xml.escape(str(visit, "visitType") + ", " + when(server, visit)) + "</p>");
            default:
            {
                // The scheduling modes.
                if (!done.isEmpty())
                {
                    return page("Schedule an Appointment", "<p>Your appointment is scheduled.</p>");
                }
                if ("OnDemandTelehealth".equals(request.query.get("workflow")))
                {
                    return page("Video Visit Now", link(here + "&do=ondemand", "Start a video visit now"));
                }
                StringBuilder body = new StringBuilder();
                // A message's task (its ids) is done once a time is booked through it.
                String task = request.query.containsKey("task") ? "&mid=" + request.query.get("mid") + "&task=" + request.query.get("task") : "";
                for (JsonElement element : server.state.getAsJsonArray("apptSlots"))
                {
                    JsonObject slot = element.getAsJsonObject();
                    body.append(link(here + "&do=book&slot=" + str(slot, "id") + (visit != null ? "&csn=" + str(visit, "csn") : "") + task,
                            str(slot, "visitType") + " with " + str(server.state.getAsJsonObject("apptProviders").getAsJsonObject(str(slot, "provider")), "name")
                                    + " on " + when(server, slot)));
                }
                return page("Reschedule".equals(mode) ? "Reschedule" : "Schedule an Appointment", body.toString());
            }
        }
    }

    //endregion
}
