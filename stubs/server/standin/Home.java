package standin;

import static standin.StandInServer.str;
import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * The home screens: the org's custom features and links, extensible (FDI) links and the pages
 * they open, the patients' display names and photos, and the alerts, which are
 * counted from the other areas' state:
 * <ul>
 * <li>messages.&lt;patient&gt;[]: "unread" true, "folder" not "sent" → new messages (40), with "id", "subject",
 * "from" (a name, or an id in messageRecipients, whose "name" is given)</li>
 * <li>results.&lt;patient&gt;[]: "isNew" true → new results (60), with "id", "name", "resultDate" (ISO 8601)</li>
 * <li>letters.&lt;patient&gt;[]: "unread" true → new letters (41); questionnaires.&lt;patient&gt;[]: "due" true → questionnaires (140)</li>
 * <li>billing.&lt;patient&gt;[]: "amountDue" above 0 → a balance due (121) per account, with "id", "isOverdue"</li>
 * <li>financialAssistanceLetters.&lt;patient&gt;[]: "unread" true → new financial assistance letters (200)</li>
 * <li>todo.&lt;patient&gt;.changes[]: "IsViewed" false → To Do changes (2001)</li>
 * </ul>
 * A key or field that is absent counts nothing.
 */
final class Home
{
    private Home()
    {
    }

    static void register(StandInServer server)
    {
        server.route("GET customFeatures", request -> features(server, request, "customFeatures", "Feature", 2014));
        server.route("GET customLinks", request -> features(server, request, "customLinks", "Link", 2017));
        server.route("POST Extensibility/GetExtensibleLink", request -> extensibleLink(server, request));
        server.route("GET alerts", request -> alerts(server, request));
        server.route("POST preferences/setPatientDisplayName", request -> displayName(server, request));
        server.route("POST preferences/setMyChartPatientPhoto", request -> photo(server, request, true));
        server.route("POST preferences/removeMyChartPatientPhoto", request -> photo(server, request, false));
        server.route("GET /images/feature.png", request -> image());
        // The org's plain pages that the features and extensible links of the seed open.
        server.route("GET /library/index.html", request -> WebPages.page("Health Library", ""));
        server.route("GET /partner/portal.html", request -> WebPages.page("Partner Portal", ""));
        server.route("GET /MyChart/prepare.html", request -> WebPages.page("Prepare for your lab visit", ""));
        server.route("GET /MyChart/visitroom.html", request -> WebPages.page("Online visit room", ""));
    }

    private static JsonObject home(StandInServer server)
    {
        return server.state.getAsJsonObject("home");
    }

    //region Custom features, links and extensible links

    private static Response features(StandInServer server, Request request, String key, String element, int year)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        StringBuilder out = new StringBuilder();
        for (JsonElement item : home(server).getAsJsonArray(key))
        {
            StringBuilder children = new StringBuilder();
            for (String name : item.getAsJsonObject().keySet())
            {
                children.append(el(name, item.getAsJsonObject().get(name).getAsString().replace("{base}", server.baseUrl())));
            }
            out.append(parent(element, children.toString()));
        }
        return Response.xml(root("ArrayOf" + element, year, out.toString()));
    }

    private static Response extensibleLink(StandInServer server, Request request)
    {
        if (server.patient(request) == null)
        {
            return Response.status(401);
        }
        JsonObject links = home(server).getAsJsonObject("extensibleLinks");
        String id = request.xml("fdiID");
        if (id == null || !links.has(id))
        {
            return Response.status(400);
        }
        JsonObject link = links.getAsJsonObject(id);
        String url = link.get("url").getAsString().replace("{base}", server.baseUrl());
        // The context the app sends (an appointment's CSN or DAT) goes on the link as its query.
        List<String> names = Xml.all(request.body, "Name");
        List<String> values = Xml.all(request.body, "Value");
        for (int i = 0; i < names.size() && i < values.size(); i++)
        {
            url += (url.contains("?") ? "&" : "?") + names.get(i) + "=" + values.get(i);
        }
        StringBuilder domains = new StringBuilder();
        for (JsonElement domain : link.getAsJsonArray("domains"))
        {
            domains.append(el("string", domain.getAsString()));
        }
        return Response.xml(root("GetExtensibleLinkResponse", 2016,
                el("Url", url),
                el("LaunchMode", link.get("launchMode").getAsString()),
                parent("WhitelistedDomains", domains.toString())));
    }

    //endregion

    //region Alerts

    private static Response alerts(StandInServer server, Request request)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(400);
        }
        String id = patient.get("id").getAsString();
        StringBuilder out = new StringBuilder();
        List<JsonObject> received = new ArrayList<>();
        for (JsonObject message : records(server, "messages", id))
        {
            if (!"sent".equals(str(message, "folder")))
            {
                received.add(message);
            }
        }
        out.append(counted(server, received, "unread", 40, 5, 1, "id", 7, "subject", 4, "from"));
        out.append(counted(server, records(server, "results", id), "isNew", 60, 4, 1, "id", 2, "name", 3, "resultDate"));
        out.append(counted(server, records(server, "letters", id), "unread", 41, 3));
        out.append(counted(server, records(server, "questionnaires", id), "due", 140, 3));
        for (JsonObject account : records(server, "billing", id))
        {
            if (number(account, "amountDue") > 0)
            {
                out.append(alert(121, 1, 2, info(101, str(account, "id"), 104, str(account, "amountDue"),
                        200, flag(account, "isOverdue") ? "1" : null)));
            }
        }
        out.append(counted(server, records(server, "financialAssistanceLetters", id), "unread", 200, 2));
        JsonObject todo = object(server.state, "todo");
        List<JsonObject> changes = todo == null ? new ArrayList<>() : records(object(todo, id), "changes");
        int unviewed = 0;
        for (JsonObject change : changes)
        {
            unviewed += change.has("IsViewed") && !flag(change, "IsViewed") ? 1 : 0;
        }
        if (unviewed > 0)
        {
            out.append(alert(2001, unviewed, 1, ""));
        }
        return Response.xml(root("ArrayOfAlert", request.year, out.toString()));
    }

    /**
     * One alert counting the records whose flag is true; when it counts one, its info names that
     * record: the AlertInfo keys with the record's fields given in pairs (key, field, ...).
     */
    private static String counted(StandInServer server, List<JsonObject> records, String flag, int type, int priority, Object... keyFields)
    {
        List<JsonObject> flagged = new ArrayList<>();
        for (JsonObject record : records)
        {
            if (flag(record, flag))
            {
                flagged.add(record);
            }
        }
        if (flagged.isEmpty())
        {
            return "";
        }
        Object[] pairs = new Object[keyFields.length];
        for (int i = 0; i + 1 < keyFields.length; i += 2)
        {
            pairs[i] = keyFields[i];
            pairs[i + 1] = flagged.size() == 1 ? str(flagged.get(0), (String) keyFields[i + 1]) : null;
            // A sender may be named by its id among the message recipients.
            JsonObject sender = pairs[i + 1] == null ? null : object(object(server.state, "messageRecipients"), (String) pairs[i + 1]);
            if (keyFields[i + 1].equals("from") && sender != null)
            {
                pairs[i + 1] = str(sender, "name");
            }
        }
        return alert(type, flagged.size(), priority, info(pairs));
    }

    private static String alert(int type, int count, int priority, String info)
    {
        return parent("Alert", el("Type", type), el("Count", count), el("Priority", priority), parent("AlertInfo", info));
    }

    /** The AlertInfo pairs (key, value, key, value, ...), leaving out null values. */
    private static String info(Object... pairs)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2)
        {
            if (pairs[i + 1] != null)
            {
                out.append(parent("KeyValueOfintstring", el("Key", pairs[i]), el("Value", pairs[i + 1])));
            }
        }
        return out.toString();
    }

    /** The records of state[key][patientId], or none when either is absent. */
    private static List<JsonObject> records(StandInServer server, String key, String patientId)
    {
        JsonObject area = object(server.state, key);
        return area == null ? new ArrayList<>() : records(area, patientId);
    }

    /** The records (objects) of the parent's array under the key, or none when either is absent. */
    static List<JsonObject> records(JsonObject parent, String key)
    {
        List<JsonObject> records = new ArrayList<>();
        JsonElement value = parent == null ? null : parent.get(key);
        if (value != null && value.isJsonArray())
        {
            for (JsonElement record : value.getAsJsonArray())
            {
                if (record.isJsonObject())
                {
                    records.add(record.getAsJsonObject());
                }
            }
        }
        return records;
    }

    private static JsonObject object(JsonObject parent, String key)
    {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static boolean flag(JsonObject record, String name)
    {
        JsonElement value = record.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsString().equalsIgnoreCase("true");
    }


    private static double number(JsonObject record, String name)
    {
        try
        {
            String value = str(record, name);
            return value == null ? 0 : Double.parseDouble(value);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    //endregion

    //region Display name and photo

    /** The user's patient at the index the request body names, or null. */
    private static JsonObject indexedPatient(StandInServer server, Request request)
    {
        JsonArray patients = server.user(request.user).getAsJsonArray("patients");
        try
        {
            int index = Integer.parseInt(request.xml("PatientIndex").trim());
            return index >= 0 && index < patients.size() ? server.patientById(patients.get(index).getAsString()) : null;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private static Response displayName(StandInServer server, Request request)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        JsonObject patient = indexedPatient(server, request);
        String name = request.xml("DisplayName");
        boolean ok = patient != null && name != null && !name.trim().isEmpty() && name.length() <= 20;
        if (ok)
        {
            patient.addProperty("nickname", name);
        }
        return Response.xml(root("SetPatientDisplayNameResponse", 2016, el("Status", ok ? "1" : "0")));
    }

    private static Response photo(StandInServer server, Request request, boolean set)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        JsonObject patient = indexedPatient(server, request);
        String data = set ? request.xml("Data") : null;
        boolean ok = patient != null && (!set || (data != null && !data.trim().isEmpty()));
        if (ok && set)
        {
            patient.addProperty("photoBytes", data.trim().length() * 3 / 4);
        }
        else if (ok)
        {
            patient.remove("photoBytes");
        }
        return Response.xml(root(set ? "SetPatientPhotoResponse" : "RemovePatientPhotoResponse", 2016, el("Status", ok ? "1" : "0")));
    }

    //endregion

    /** A small square image for the custom features' icons. */
    private static Response image() throws Exception
    {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++)
        {
            for (int y = 0; y < 8; y++)
            {
                image.setRGB(x, y, 0x2E7D32);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        Response response = new Response();
        response.contentType = "image/png";
        response.body = out.toByteArray();
        return response;
    }
}
