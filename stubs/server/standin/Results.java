package standin;

import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * Test results: the list, a page at a time, and a result's detail. The seed's
 * results.&lt;patient id&gt; holds each patient's results, newest first; a result is new
 * ("isNew") until its detail is read.
 */
final class Results
{
    /** Results per page of the list. */
    static final int PAGE_SIZE = 3;

    /** The keys of a result that the list shows; the detail shows all of them. */
    private static final String[] HEADER_KEYS = {"name", "orderedBy", "resultDate", "isResultTimeNull", "status"};

    private Results()
    {
    }

    static void register(StandInServer server)
    {
        server.route("POST TestResults/List", request -> list(server, request));
        server.route("POST testDetail", request -> detail(server, request));
    }

    private static JsonArray results(StandInServer server, JsonObject patient)
    {
        JsonObject all = server.state.getAsJsonObject("results");
        JsonArray results = all == null ? null : all.getAsJsonArray(patient.get("id").getAsString());
        return results == null ? new JsonArray() : results;
    }

    /** One page of results, from the position the tracker the app sends back names. */
    private static Response list(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonArray results = results(server, patient);
        int start;
        try
        {
            String next = request.xml("NextItemID");
            start = next == null || next.isEmpty() ? 0 : Integer.parseInt(next);
        }
        catch (NumberFormatException e)
        {
            return Response.status(400);
        }
        if (start < 0 || start > results.size())
        {
            return Response.status(400);
        }
        int end = Math.min(start + PAGE_SIZE, results.size());
        StringBuilder tests = new StringBuilder();
        for (int i = start; i < end; i++)
        {
            tests.append(header(server, results.get(i).getAsJsonObject()));
        }
        String tracker = parent("IncrementalLoadingTracker",
                organization(server),
                el("NextItemID", end),
                el("Done", end >= results.size()));
        return Response.xml(root("GetTestResultsResponse", 2017,
                parent("TestResults", tests.toString()),
                parent("NextLabMaps", tracker)));
    }

    /** The detail of one result; reading it makes the result no longer new. */
    private static Response detail(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        String id = request.xml("TestDetailID");
        for (JsonElement element : results(server, patient))
        {
            JsonObject result = element.getAsJsonObject();
            if (result.get("id").getAsString().equals(id))
            {
                result.addProperty("isNew", false);
                StringBuilder children = new StringBuilder(common(server, result));
                for (Map.Entry<String, JsonElement> entry : result.entrySet())
                {
                    if (!isHeaderKey(entry.getKey()) && !entry.getKey().equals("id") && !entry.getKey().equals("isNew"))
                    {
                        children.append(toXml(entry.getKey(), entry.getValue()));
                    }
                }
                return Response.xml(root("TestDetail", 2017, children.toString()));
            }
        }
        // No such result for this patient: an empty answer, which the app reads as "not available".
        return Response.of(200, "text/xml; charset=utf-8", "");
    }

    /** A list row: the header fields, whether it is read, abnormal, and its first comment. */
    private static String header(StandInServer server, JsonObject result)
    {
        StringBuilder test = new StringBuilder(common(server, result));
        JsonArray comments = result.getAsJsonArray("comments");
        if (comments != null && comments.size() > 0)
        {
            JsonObject comment = comments.get(0).getAsJsonObject();
            test.append(el("PreviewBody", comment.get("text").getAsString()));
            test.append(el("PreviewName", comment.has("providerName") ? comment.get("providerName").getAsString() : null));
        }
        return parent("Test", test.toString());
    }

    /** The fields the list and the detail share. */
    private static String common(StandInServer server, JsonObject result)
    {
        StringBuilder out = new StringBuilder(el("ObjectID", result.get("id").getAsString()));
        for (String key : HEADER_KEYS)
        {
            if (result.has(key))
            {
                out.append(toXml(key, result.get(key)));
            }
        }
        out.append(el("Read", !result.get("isNew").getAsBoolean()));
        out.append(el("IsAbnormal", isAbnormal(result)));
        out.append(parent("OrgInfo", orgFields(server)));
        return out.toString();
    }

    /** A result is abnormal when any of its components is flagged. */
    private static boolean isAbnormal(JsonObject result)
    {
        JsonArray components = result.getAsJsonArray("components");
        if (components != null)
        {
            for (JsonElement component : components)
            {
                JsonElement flag = component.getAsJsonObject().get("flag");
                if (flag != null && !flag.getAsString().isEmpty())
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static String organization(StandInServer server)
    {
        return parent("Organization", orgFields(server));
    }

    private static String orgFields(StandInServer server)
    {
        JsonObject org = server.state.getAsJsonObject("org");
        return el("OrganizationID", org.get("orgId").getAsString())
                + el("OrganizationName", org.get("name").getAsString())
                + el("IsExternal", false);
    }

    private static boolean isHeaderKey(String key)
    {
        for (String header : HEADER_KEYS)
        {
            if (header.equals(key))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A seed value as the element the parsers read: the key with a capital first letter, a list
     * as a parent of one element per item, an object as a parent of its fields.
     */
    private static String toXml(String key, JsonElement value)
    {
        String name = Character.toUpperCase(key.charAt(0)) + key.substring(1);
        if (value.isJsonArray())
        {
            StringBuilder items = new StringBuilder();
            for (JsonElement item : value.getAsJsonArray())
            {
                items.append(toXml(itemName(name), item));
            }
            return parent(name, items.toString());
        }
        if (value.isJsonObject())
        {
            StringBuilder fields = new StringBuilder();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet())
            {
                fields.append(toXml(entry.getKey(), entry.getValue()));
            }
            return parent(name, fields.toString());
        }
        return el(name, value.getAsString());
    }

    /** The element of one item of a list, as the detail's parser names it. */
    private static String itemName(String list)
    {
        switch (list)
        {
            case "Addenda":
            case "HtmlAddenda":
                return "Addendum";
            case "HtmlTranscriptions":
                return "Transcription";
            case "Recipients":
                return "WPMessageRecipient";
            default:
                // Components, Comments, Transcriptions, Specimens
                return list.substring(0, list.length() - 1);
        }
    }
}
