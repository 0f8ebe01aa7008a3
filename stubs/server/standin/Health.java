package standin;

import static standin.StandInServer.str;
import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * Medications (with refills and pharmacies), the health summary (allergies, immunizations, current
 * health issues), insurance coverages with their ID cards, and health reminders. The seed's
 * "health" key holds each patient's records; records with an "org" come from a linked organization
 * (the patient's "linkedOrgs").
 */
final class Health
{
    private Health()
    {
    }

    static void register(StandInServer server)
    {
        server.route("POST ClinicalInfo/medications", request -> medications(server, request));
        server.route("POST medications/refill", request -> refill(server, request));
        server.route("POST ClinicalInfo/allergies", request -> allergies(server, request));
        server.route("GET immunizations", request -> immunizations(server, request));
        server.route("POST ClinicalInfo/currentHealthIssues", request -> healthIssues(server, request));
        server.route("GET insurance/coverages", request -> coverages(server, request));
        server.route("GET insurance/idcard", request -> idCard(server, request));
        server.route("GET healthAdvisories", request -> reminders(server, request));
        server.route("POST healthAdvisories/markComplete", request -> markComplete(server, request));
    }

    /** The health records of the request's patient, or null without a valid ticket. */
    private static JsonObject records(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        return patient == null ? null : server.state.getAsJsonObject("health").getAsJsonObject(patient.get("id").getAsString());
    }

    private static boolean flag(JsonObject object, String name)
    {
        return object.has(name) && object.get(name).getAsBoolean();
    }

    private static JsonObject byId(JsonArray array, String key, String id)
    {
        for (JsonElement element : array)
        {
            if (element.getAsJsonObject().get(key).getAsString().equals(id))
            {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    //region Organizations

    /** The organization of a record: the server's own one, or the linked one it names. */
    private static String orgInfo(StandInServer server, JsonObject records, String orgId, String element)
    {
        JsonObject org = server.state.getAsJsonObject("org");
        boolean external = orgId != null;
        return parent(element,
                el("OrganizationID", external ? orgId : org.get("orgId").getAsString()),
                el("OrganizationName", external ? records.getAsJsonObject("linkedOrgs").get(orgId).getAsString() : org.get("name").getAsString()),
                el("IsExternal", external),
                el("LogoUrl", ""));
    }

    /** The OrgInfo list of a health summary record: empty for the server's own records. */
    private static String recordOrgs(StandInServer server, JsonObject records, JsonObject record)
    {
        String orgId = str(record, "org");
        return orgId == null ? "" : parent("OrgInfo", orgInfo(server, records, orgId, "OrganizationInfo"));
    }

    //endregion

    //region Medications

    private static Response medications(StandInServer server, Request request)
    {
        JsonObject records = records(server, request);
        if (records == null)
        {
            return Response.status(401);
        }
        // One group per organization: the server's own first, then each linked one.
        List<String> orgIds = new ArrayList<>();
        orgIds.add(null);
        orgIds.addAll(records.getAsJsonObject("linkedOrgs").keySet());
        StringBuilder groups = new StringBuilder();
        StringBuilder own = new StringBuilder();
        for (String orgId : orgIds)
        {
            StringBuilder medications = new StringBuilder();
            for (JsonElement element : records.getAsJsonArray("medications"))
            {
                JsonObject medication = element.getAsJsonObject();
                String medicationOrg = str(medication, "org");
                if (orgId == null ? medicationOrg == null : orgId.equals(medicationOrg))
                {
                    medications.append(medication(records, medication));
                }
            }
            if (orgId == null)
            {
                own.append(medications);
            }
            groups.append(parent("CommunityMedication",
                    orgInfo(server, records, orgId, "OrgInfo"),
                    parent("Medications", medications.toString()),
                    el("IsFiltered", false),
                    el("IsAdmittedForMedRefill", false)));
        }
        return Response.xml(root("MedicationListResponse", request.year,
                parent("Medications", own.toString()),
                el("IsFiltered", false),
                parent("CommunityMedications", groups.toString())));
    }

    private static String medication(JsonObject records, JsonObject medication)
    {
        StringBuilder names = new StringBuilder();
        if (medication.has("friendlyNames"))
        {
            for (JsonElement element : medication.getAsJsonArray("friendlyNames"))
            {
                JsonObject name = element.getAsJsonObject();
                names.append(parent("PatientFriendlyName", el("CaptionType", str(name, "captionType")), el("Text", str(name, "text"))));
            }
        }
        String pharmacy = "";
        JsonObject fill = medication.has("pharmacy") ? byId(records.getAsJsonArray("pharmacies"), "id", str(medication, "pharmacy")) : null;
        if (fill != null)
        {
            pharmacy = parent("Pharmacy", el("ID", str(fill, "id")), el("Name", str(fill, "name")),
                    el("Phone", str(fill, "phone")), el("Address", str(fill, "address")));
        }
        return parent("Medication",
                el("ID", str(medication, "id")),
                el("Name", str(medication, "name")),
                el("ProductName", str(medication, "productName")),
                parent("PatientFriendlyNames", names.toString()),
                el("Instructions", str(medication, "instructions")),
                el("IsAnticoagOrder", flag(medication, "anticoag")),
                el("PrescriptionNumber", str(medication, "prescriptionNumber")),
                el("ProviderName", str(medication, "provider")),
                pharmacy,
                el("StartDate", str(medication, "startDate")),
                el("OrderingDate", str(medication, "orderingDate")),
                el("ExpirationDate", str(medication, "expirationDate")),
                el("RefillsRemaining", str(medication, "refillsRemaining")),
                el("CanRefill", flag(medication, "canRefill")),
                el("RefillStatus", str(medication, "refillStatus")));
    }

    /**
     * Records a refill request for the named medications, to be filled at the named pharmacy. Each
     * must be the patient's own refillable medication, and the pharmacy one of the patient's.
     * A requested medication cannot be requested again until the request is handled.
     */
    private static Response refill(StandInServer server, Request request)
    {
        JsonObject records = records(server, request);
        if (records == null)
        {
            return Response.status(401);
        }
        List<String> ids = Xml.all(request.body, "MedicationID");
        List<String> comments = Xml.all(request.body, "Comment");
        String pharmacyId = request.xml("PharmacyID");
        JsonObject pharmacy = pharmacyId == null ? null : byId(records.getAsJsonArray("pharmacies"), "id", pharmacyId);
        if (ids.isEmpty() || pharmacy == null)
        {
            return Response.status(400);
        }
        List<JsonObject> medications = new ArrayList<>();
        for (String id : ids)
        {
            JsonObject medication = byId(records.getAsJsonArray("medications"), "id", id);
            if (medication == null || medication.has("org") || !flag(medication, "canRefill"))
            {
                return Response.status(400);
            }
            medications.add(medication);
        }
        StringBuilder refilled = new StringBuilder();
        String today = LocalDate.now().toString();
        for (int i = 0; i < medications.size(); i++)
        {
            JsonObject medication = medications.get(i);
            JsonObject refill = new JsonObject();
            refill.addProperty("medicationId", str(medication, "id"));
            refill.addProperty("pharmacyId", pharmacyId);
            refill.addProperty("comment", i < comments.size() ? comments.get(i) : "");
            refill.addProperty("date", today);
            records.getAsJsonArray("refillRequests").add(refill);
            medication.addProperty("canRefill", false);
            medication.addProperty("refillStatus", "Refill requested from " + str(pharmacy, "name"));
            refilled.append(medication(records, medication));
        }
        return Response.xml(root("MedicationRefillResponse", request.year,
                parent("RefilledMedications", refilled.toString()),
                parent("RARMedications")));
    }

    //endregion

    //region Health summary

    private static Response allergies(StandInServer server, Request request)
    {
        JsonObject records = records(server, request);
        if (records == null)
        {
            return Response.status(401);
        }
        StringBuilder allergies = new StringBuilder();
        for (JsonElement element : records.getAsJsonArray("allergies"))
        {
            JsonObject allergy = element.getAsJsonObject();
            StringBuilder reactions = new StringBuilder();
            for (JsonElement reaction : allergy.getAsJsonArray("reactions"))
            {
                reactions.append(el("string", reaction.getAsString()));
            }
            allergies.append(parent("Allergy",
                    el("ID", str(allergy, "id")),
                    el("Name", str(allergy, "name")),
                    el("Date", str(allergy, "date")),
                    el("Type", str(allergy, "type")),
                    parent("Reactions", reactions.toString()),
                    recordOrgs(server, records, allergy)));
        }
        return Response.xml(root("GetAllergiesResponse", request.year, parent("Allergies", allergies.toString())));
    }

    private static Response immunizations(StandInServer server, Request request)
    {
        JsonObject records = records(server, request);
        if (records == null)
        {
            return Response.status(401);
        }
        StringBuilder immunizations = new StringBuilder();
        for (JsonElement element : records.getAsJsonArray("immunizations"))
        {
            JsonObject immunization = element.getAsJsonObject();
            StringBuilder dates = new StringBuilder();
            for (JsonElement date : immunization.getAsJsonArray("dates"))
            {
                dates.append(el("dateTime", date.getAsString()));
            }
            immunizations.append(parent("Immunization", el("Name", str(immunization, "name")), parent("Dates", dates.toString())));
        }
        return Response.xml(root("ArrayOfImmunization", request.year, immunizations.toString()));
    }

    private static Response healthIssues(StandInServer server, Request request)
    {
        JsonObject records = records(server, request);
        if (records == null)
        {
            return Response.status(401);
        }
        StringBuilder issues = new StringBuilder();
        for (JsonElement element : records.getAsJsonArray("healthIssues"))
        {
            JsonObject issue = element.getAsJsonObject();
            issues.append(parent("CurrentHealthIssue",
                    el("Name", str(issue, "name")),
                    el("DateNoted", str(issue, "dateNoted")),
                    recordOrgs(server, records, issue)));
        }
        return Response.xml(root("GetCurrentHealthIssuesResponse", request.year, parent("HealthIssues", issues.toString())));
    }

    //endregion

    //region Insurance

    private static Response coverages(StandInServer server, Request request)
    {
        JsonObject records = records(server, request);
        if (records == null)
        {
            return Response.status(401);
        }
        StringBuilder coverages = new StringBuilder();
        for (JsonElement element : records.getAsJsonArray("coverages"))
        {
            JsonObject coverage = element.getAsJsonObject();
            coverages.append(parent("Coverage",
                    el("CoverageID", str(coverage, "id")),
                    el("DisplayName", str(coverage, "name")),
                    el("MemberID", str(coverage, "memberId"))));
        }
        return Response.xml(root("CoveragesResponse", request.year, parent("Coverages", coverages.toString())));
    }

    /** The ID card of one of the patient's coverages, as an HTML page; 404 for another ID. */
    private static Response idCard(StandInServer server, Request request)
    {
        JsonObject records = records(server, request);
        if (records == null)
        {
            return Response.status(401);
        }
        JsonObject coverage = request.args.isEmpty() ? null : byId(records.getAsJsonArray("coverages"), "id", request.args.get(0));
        if (coverage == null)
        {
            return Response.status(404);
        }
        String html = "<html><body><h2>" + Xml.escape(str(coverage, "name")) + "</h2>"
                + "<p>Member: " + Xml.escape(str(coverage, "subscriber")) + "</p>"
                + "<p>Member ID: " + Xml.escape(str(coverage, "memberId")) + "</p>"
                + "<p>Group: " + Xml.escape(str(coverage, "group")) + "</p>"
                + "<p>Member services: <a href=\"tel:" + str(coverage, "payerPhone") + "\">" + str(coverage, "payerPhone") + "</a></p>"
                + "</body></html>";
        return Response.xml(root("IdCard", request.year, el("Html", html)));
    }

    //endregion

    //region Health reminders

    private static Response reminders(StandInServer server, Request request)
    {
        JsonObject records = records(server, request);
        if (records == null)
        {
            return Response.status(401);
        }
        StringBuilder reminders = new StringBuilder();
        for (JsonElement element : records.getAsJsonArray("reminders"))
        {
            JsonObject reminder = element.getAsJsonObject();
            boolean pending = reminder.has("completedDate");
            reminders.append(parent("HealthAdvisory",
                    el("TopicId", str(reminder, "topicId")),
                    el("Name", str(reminder, "name")),
                    el("Status", str(reminder, "status")),
                    el("DueDate", str(reminder, "dueDate")),
                    reminder.has("lastDoneDate") ? el("LastDoneDate", str(reminder, "lastDoneDate")) : "",
                    el("PriorityKey", str(reminder, "priority")),
                    parent("UpdateInformation",
                            el("IsUpdatePending", pending),
                            el("CanMarkAsComplete", !pending && flag(reminder, "canMarkComplete")),
                            pending ? el("EnteredDateISO", str(reminder, "enteredDate")) : "")));
        }
        return Response.xml(root("ArrayOfHealthAdvisory", request.year, reminders.toString()));
    }

    /**
     * The request's patient's reminder of the topic as To Do reads it (JSON), from the same record
     * as Health Reminders: its status, dates and an update waiting for review. Null for an unknown
     * topic or without a valid ticket.
     */
    static JsonObject advisory(StandInServer server, Request request, String topicId)
    {
        JsonObject records = records(server, request);
        JsonObject reminder = records == null ? null : byId(records.getAsJsonArray("reminders"), "topicId", topicId);
        if (reminder == null)
        {
            return null;
        }
        boolean pending = reminder.has("completedDate");
        JsonObject update = new JsonObject();
        update.addProperty("IsUpdatePending", pending);
        update.addProperty("CanMarkAsComplete", !pending && flag(reminder, "canMarkComplete"));
        update.addProperty("EnteredDateISO", str(reminder, "enteredDate"));
        JsonObject advisory = new JsonObject();
        advisory.addProperty("TopicId", topicId);
        advisory.addProperty("Name", str(reminder, "name"));
        advisory.addProperty("Status", str(reminder, "status"));
        advisory.addProperty("DueDate", str(reminder, "dueDate"));
        advisory.addProperty("LastDoneDate", str(reminder, "lastDoneDate"));
        advisory.addProperty("PriorityKey", reminder.get("priority").getAsInt());
        advisory.add("UpdateInformation", update);
        return advisory;
    }

    /**
     * Records that the patient had the reminder's topic done on the given date. The update waits for
     * the organization's review, so the reminder is pending from then on. Refused (Success false)
     * for a topic the patient may not mark, one already pending, or a date in the future.
     */
    private static Response markComplete(StandInServer server, Request request)
    {
        JsonObject records = records(server, request);
        if (records == null)
        {
            return Response.status(401);
        }
        String topicId = request.xml("TopicId");
        JsonObject reminder = topicId == null ? null : byId(records.getAsJsonArray("reminders"), "topicId", topicId);
        LocalDate completed;
        try
        {
            completed = LocalDate.parse(String.valueOf(request.xml("CompletedDate")));
        }
        catch (DateTimeParseException e)
        {
            completed = null;
        }
        boolean success = reminder != null && flag(reminder, "canMarkComplete") && !reminder.has("completedDate")
                && completed != null && !completed.isAfter(LocalDate.now());
        if (success)
        {
            reminder.addProperty("completedDate", completed.toString());
            reminder.addProperty("enteredDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
        }
        return Response.xml(root("MarkHealthAdvisoryCompleteResponse", request.year, el("Success", success)));
    }

    //endregion
}
