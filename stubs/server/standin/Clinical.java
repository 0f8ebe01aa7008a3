package standin;

import static standin.StandInServer.str;
import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * The patient page of the library's springboard: the care team (with the providers' photos), the
 * health goals with their readings, and the campaign cards with their details, audits and
 * dismissals. State, per patient: "careTeam" (providers; one with an "org" is from that linked
 * organization, "orgName"), "goals" (readings in any order, sent newest first) and "campaigns"
 * (an audit counts "views" and "infoClicks" and keeps the action link's "lastClicked"; a dismissed
 * one is marked "dismissed" and no longer listed).
 */
final class Clinical
{
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    private Clinical()
    {
    }

    static void register(StandInServer server)
    {
        server.route("POST ClinicalInfo/careTeam", request -> careTeam(server, request));
        server.route("GET /careteam/photo", request -> photo(server, request));
        server.route("POST ClinicalInfo/goals", request -> goals(server, request));
        server.route("GET campaigns", request -> campaigns(server, request));
        server.route("GET campaigns/detail", request -> detail(server, request));
        server.route("POST campaigns/audit", request -> audit(server, request));
        server.route("POST campaigns/dismiss", request -> dismiss(server, request));
    }

    /** The request's patient's records under the key, an empty list when the seed has none. */
    private static JsonArray records(StandInServer server, JsonObject patient, String key)
    {
        JsonArray records = server.state.getAsJsonObject(key).getAsJsonArray(patient.get("id").getAsString());
        return records == null ? new JsonArray() : records;
    }

    private static boolean bool(JsonObject object, String name)
    {
        return object.has(name) && object.get(name).getAsBoolean();
    }

    private static JsonObject byId(JsonArray records, String id)
    {
        for (JsonElement record : records)
        {
            if (record.getAsJsonObject().get("id").getAsString().equals(id))
            {
                return record.getAsJsonObject();
            }
        }
        return null;
    }

    //region Care team

    private static Response careTeam(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        boolean showExternal = "true".equals(request.xml("showExternal"));
        StringBuilder providers = new StringBuilder();
        for (JsonElement element : records(server, patient, "careTeam"))
        {
            JsonObject provider = element.getAsJsonObject();
            boolean external = str(provider, "org") != null;
            if (external && !showExternal)
            {
                continue;
            }
            String orgId = external ? str(provider, "org") : server.state.getAsJsonObject("org").get("orgId").getAsString();
            String orgName = external ? str(provider, "orgName") : server.state.getAsJsonObject("org").get("name").getAsString();
            String pcpType = str(provider, "pcpType");
            providers.append(parent("Provider",
                    el("ID", str(provider, "id")),
                    el("Name", str(provider, "name")),
                    provider.has("photo") ? el("PhotoUrl", server.baseUrl() + "/careteam/photo?id=" + str(provider, "id")) : "",
                    el("IsPCP", pcpType != null),
                    el("CanMessage", bool(provider, "canMessage")),
                    el("CanDirectSchedule", bool(provider, "canDirectSchedule")),
                    el("CanRequestAppointment", bool(provider, "canRequestAppointment")),
                    el("IsNewSchedulingEnabled", true),
                    parent("ProviderRoles", parent("RoleInfo",
                            provider.has("relationship") ? parent("Relationship", el("Name", str(provider, "relationship"))) : "",
                            pcpType != null ? parent("PcpType", el("Value", pcpType), el("Name", "Primary Care Provider")) : "",
                            provider.has("specialty") ? parent("Specialty", el("Name", str(provider, "specialty"))) : "")),
                    parent("Organizations", parent("OrganizationInfo",
                            el("OrganizationID", orgId),
                            el("OrganizationName", orgName),
                            el("IsExternal", external)))));
        }
        return Response.xml(root("GetCareTeamResponse", request.year, parent("Providers", providers.toString())));
    }

    /** A care team member's photo, as its PhotoUrl names it. */
    private static Response photo(StandInServer server, Request request)
    {
        for (String patientId : server.state.getAsJsonObject("careTeam").keySet())
        {
            JsonObject provider = byId(server.state.getAsJsonObject("careTeam").getAsJsonArray(patientId), String.valueOf(request.query.get("id")));
            if (provider != null && provider.has("photo"))
            {
                Response response = Response.status(200);
                response.contentType = "image/png";
                response.body = Base64.getDecoder().decode(str(provider, "photo"));
                return response;
            }
        }
        return Response.status(404);
    }

    //endregion

    //region Goals

    private static Response goals(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        String goalId = request.xml("GoalID");
        StringBuilder goals = new StringBuilder();
        for (JsonElement element : records(server, patient, "goals"))
        {
            JsonObject goal = element.getAsJsonObject();
            if (goalId != null && !goalId.isEmpty() && !goalId.equals(str(goal, "id")))
            {
                continue;
            }
            // Newest first: the app shows the first reading as the latest.
            List<JsonObject> readings = new ArrayList<>();
            for (JsonElement reading : goal.getAsJsonArray("readings"))
            {
                readings.add(reading.getAsJsonObject());
            }
            readings.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
            StringBuilder readingXml = new StringBuilder();
            for (JsonObject reading : readings)
            {
                readingXml.append(parent("Reading",
                        el("Value", str(reading, "value")),
                        el("ValueTitle", str(reading, "valueTitle")),
                        el("Date", str(reading, "date")),
                        el("ComplianceClass", str(reading, "complianceClass"))));
            }
            goals.append(parent("Goal",
                    el("ID", str(goal, "id")),
                    el("Name", str(goal, "name")),
                    el("Target", str(goal, "target")),
                    el("Type", str(goal, "type")),
                    el("ComplianceType", str(goal, "complianceType")),
                    parent("Readings", readingXml.toString())));
        }
        return Response.xml(root("GetGoalsResponse", request.year, parent("Goals", goals.toString())));
    }

    //endregion

    //region Campaigns

    private static Response campaigns(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        StringBuilder campaigns = new StringBuilder();
        for (JsonElement element : records(server, patient, "campaigns"))
        {
            JsonObject campaign = element.getAsJsonObject();
            if (bool(campaign, "dismissed"))
            {
                continue;
            }
            campaigns.append(parent("Campaign",
                    el("CampaignID", str(campaign, "id")),
                    el("Title", str(campaign, "title")),
                    el("Text", str(campaign, "text")),
                    campaign.has("image") ? el("ImageUrl", str(campaign, "image").replace("{base}", server.baseUrl())) : "",
                    button(server, campaign, "info", "InfoButton"),
                    button(server, campaign, "action", "ActionButton"),
                    el("WasScheduled", bool(campaign, "scheduled")),
                    el("WasRequested", bool(campaign, "requested")),
                    el("IsActionComplete", bool(campaign, "complete")),
                    campaign.has("lastClicked") ? el("ActionLinkLastClickedDate", str(campaign, "lastClicked")) : ""));
        }
        return Response.xml(root("ArrayOfCampaign", request.year, campaigns.toString()));
    }

    private static String button(StandInServer server, JsonObject campaign, String key, String element)
    {
        if (!campaign.has(key))
        {
            return "";
        }
        JsonObject button = campaign.getAsJsonObject(key);
        String url = str(button, "url");
        return parent(element,
                el("Label", str(button, "label")),
                el("Type", str(button, "type")),
                url != null ? el("DestinationURL", url.replace("{base}", server.baseUrl())) : "",
                button.has("workflow") ? el("SchedulingWorkflow", str(button, "workflow")) : "",
                button.has("reasonForVisit") ? el("ReasonForVisit", str(button, "reasonForVisit")) : "");
    }

    /** The request's patient's campaign with the given id that is still shown, or null. */
    private static JsonObject shownCampaign(StandInServer server, JsonObject patient, String id)
    {
        JsonObject campaign = byId(records(server, patient, "campaigns"), String.valueOf(id));
        return campaign == null || bool(campaign, "dismissed") ? null : campaign;
    }

    private static Response detail(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject campaign = request.args.isEmpty() ? null : shownCampaign(server, patient, request.args.get(0));
        if (campaign == null || !campaign.has("detail"))
        {
            return Response.status(404);
        }
        return Response.xml(root("GetCampaignDetailResponse", request.year, el("Html", str(campaign, "detail"))));
    }

    private static Response audit(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject campaign = shownCampaign(server, patient, request.xml("CampaignID"));
        String action = String.valueOf(request.xml("Action"));
        if (campaign == null || !action.matches("[123]"))
        {
            return Response.status(400);
        }
        switch (action)
        {
            case "1":
                campaign.addProperty("views", campaign.has("views") ? campaign.get("views").getAsInt() + 1 : 1);
                break;
            case "2":
                campaign.addProperty("infoClicks", campaign.has("infoClicks") ? campaign.get("infoClicks").getAsInt() + 1 : 1);
                break;
            default:
                campaign.addProperty("lastClicked", ISO.format(OffsetDateTime.now(ZoneOffset.UTC)));
                break;
        }
        return Response.xml(root("AuditCampaignResponse", request.year));
    }

    private static Response dismiss(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject campaign = shownCampaign(server, patient, request.xml("CampaignID"));
        if (campaign == null)
        {
            return Response.status(400);
        }
        campaign.addProperty("dismissed", true);
        return Response.xml(root("DismissCampaignResponse", request.year));
    }

    //endregion
}
