package standin;

import static standin.StandInServer.str;
import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * Account settings: the user's devices (listed, saved with their push token and status, removed
 * one at a time or all at once) and each patient's notification email and phone. A user's devices
 * are kept in the user's "devices" (id, app, name, ...; where adding a device for passcode login
 * keeps them too), and the seed's account.devices.&lt;user name&gt; join them at the start;
 * account.preferences.&lt;patient id&gt; holds the email and phone. The web pages of linking accounts
 * at other organizations (account.organizations) keep each patient's in account.linked.&lt;patient id&gt;.
 */
final class Account
{
    private Account()
    {
    }

    static void register(StandInServer server)
    {
        JsonObject seeded = account(server).getAsJsonObject("devices");
        for (String username : seeded.keySet())
        {
            server.user(username).add("devices", seeded.get(username).deepCopy());
        }
        server.route("GET auth/device/list", request -> list(server, request));
        server.route("POST auth/device/save", request -> save(server, request));
        server.route("POST auth/device/remove", request -> remove(server, request));
        server.route("GET auth/device/removeall", request -> removeAll(server, request));
        server.route("GET preferences/getPatientPreferences", request -> preferences(server, request));
        server.route("POST preferences/savePreferencesReview", request -> savePreferences(server, request));
        WebPages.pages(Account::webPage, "communityinitial", "communitymanage");
    }

    private static JsonObject account(StandInServer server)
    {
        return server.state.getAsJsonObject("account");
    }

    static JsonArray devices(JsonObject user)
    {
        if (!user.has("devices"))
        {
            user.add("devices", new JsonArray());
        }
        return user.getAsJsonArray("devices");
    }

    /** The user's device with this device and app id (a device without an app id matches any), or null. */
    static JsonObject device(JsonObject user, String id, String appId)
    {
        for (JsonElement element : devices(user))
        {
            JsonObject device = element.getAsJsonObject();
            if (device.get("id").getAsString().equalsIgnoreCase(id)
                    && (!device.has("app") || appId == null || device.get("app").getAsString().equalsIgnoreCase(appId)))
            {
                return device;
            }
        }
        return null;
    }

    //region Devices

    private static Response list(StandInServer server, Request request)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        StringBuilder devices = new StringBuilder();
        for (JsonElement element : devices(server.user(request.user)))
        {
            JsonObject device = element.getAsJsonObject();
            devices.append(parent("Device",
                    el("ID", device.get("id").getAsString()),
                    el("AppID", str(device, "app", "")),
                    el("Name", str(device, "name", "")),
                    el("Model", str(device, "model", "")),
                    el("OSVersion", str(device, "osVersion", "")),
                    el("PNStatus", device.has("pnStatus") ? device.get("pnStatus").getAsInt() : 0),
                    el("PNToken", str(device, "pnToken", "")),
                    el("SenderID", str(device, "senderId", ""))));
        }
        return Response.xml(root("GetDevicesResponse", 2015, parent("Devices", devices.toString())));
    }

    /**
     * Saves a device's name, push token and push status. An unknown device is added, unless the
     * request asks not to create one (a device with push notifications off).
     */
    private static Response save(StandInServer server, Request request)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        String id = request.xml("ID");
        String status = request.xml("PNStatus");
        if (id == null || id.isEmpty() || !("0".equals(status) || "1".equals(status)))
        {
            return success("SaveDeviceResponse", 2016, false);
        }
        JsonObject user = server.user(request.user);
        JsonObject device = device(user, id, request.xml("AppID"));
        if (device == null)
        {
            if ("true".equals(request.xml("SuppressDeviceCreation")))
            {
                return success("SaveDeviceResponse", 2016, true);
            }
            device = new JsonObject();
            device.addProperty("id", id);
            devices(user).add(device);
        }
        device.addProperty("app", request.xml("AppID"));
        device.addProperty("name", request.xml("DeviceName"));
        device.addProperty("osVersion", request.xml("OSVersion"));
        device.addProperty("pnStatus", Integer.parseInt(status));
        device.addProperty("pnToken", request.xml("PNToken"));
        device.addProperty("senderId", request.xml("SenderID"));
        return success("SaveDeviceResponse", 2016, true);
    }

    /** Removes the devices the request names; fails, removing none, if one is not the user's. */
    private static Response remove(StandInServer server, Request request)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        JsonObject user = server.user(request.user);
        List<String> ids = Xml.all(request.body, "ID");
        List<String> appIds = Xml.all(request.body, "AppID");
        if (ids.isEmpty())
        {
            return success("RemoveDevicesResponse", 2015, false);
        }
        JsonArray kept = devices(user).deepCopy();
        for (int i = 0; i < ids.size(); i++)
        {
            JsonObject device = device(user, ids.get(i), i < appIds.size() ? appIds.get(i) : null);
            if (device == null || !kept.remove(device))
            {
                return success("RemoveDevicesResponse", 2015, false);
            }
        }
        user.add("devices", kept);
        return success("RemoveDevicesResponse", 2015, true);
    }

    private static Response removeAll(StandInServer server, Request request)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        server.user(request.user).add("devices", new JsonArray());
        return success("RemoveAllDevicesResponse", 2015, true);
    }

    //endregion

    //region Notification preferences

    private static JsonObject preferencesOf(StandInServer server, JsonObject patient)
    {
        JsonObject all = account(server).getAsJsonObject("preferences");
        String id = patient.get("id").getAsString();
        if (!all.has(id))
        {
            all.add(id, new JsonObject());
        }
        return all.getAsJsonObject(id);
    }

    private static Response preferences(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject preferences = preferencesOf(server, patient);
        return Response.xml(root("GetPrefsResponse", 2016,
                el("Email", str(preferences, "email", "")),
                el("Phone", str(preferences, "phone", ""))));
    }

    /**
     * Saves the email and phone that notifications go to. A phone must have ten digits (a leading
     * 1 aside); an email needs a name, an "@" and a domain with a dot.
     */
    private static Response savePreferences(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        String email = request.xml("Email") == null ? "" : request.xml("Email").trim();
        String phone = request.xml("Phone") == null ? "" : request.xml("Phone").trim();
        boolean phoneValid = phone.isEmpty() || phone.replaceAll("[^0-9]", "").replaceFirst("^1(?=\\d{10}$)", "").matches("\\d{10}") && phone.matches("[0-9()+. -]+");
        boolean emailValid = email.isEmpty() || email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        if (phoneValid && emailValid)
        {
            JsonObject preferences = preferencesOf(server, patient);
            preferences.addProperty("email", email);
            preferences.addProperty("phone", phone);
        }
        return Response.xml(root("PreferencesReviewAlertResponse", 2016,
                el("Successful", phoneValid && emailValid),
                el("PhoneValid", phoneValid)));
    }

    //endregion

    //region Linked accounts

    /**
     * The web pages a login token for linking accounts opens (modes communityinitial and
     * communitymanage): the other organizations, each to link or unlink. Linking the first one
     * ends the first connection, asking the app for its next step; "Done" ends managing them.
     */
    private static Response webPage(StandInServer server, Request request, WebPages.Opened opened)
    {
        JsonObject patient = opened.patient;
        boolean first = "communityinitial".equals(opened.mode);
        String here = opened.here + "&mode=" + opened.mode;
        JsonObject linked = account(server).getAsJsonObject("linked");
        if (!linked.has(patient.get("id").getAsString()))
        {
            linked.add(patient.get("id").getAsString(), new JsonArray());
        }
        JsonArray mine = linked.getAsJsonArray(patient.get("id").getAsString());
        String action = request.query.getOrDefault("do", "");
        if (action.equals("link") || action.equals("unlink"))
        {
            JsonPrimitive org = new JsonPrimitive(request.query.getOrDefault("org", ""));
            if (organization(server, org.getAsString()) == null)
            {
                return Response.status(404);
            }
            mine.remove(org);
            if (action.equals("link"))
            {
                mine.add(org);
            }
            return redirect(first ? here + "&moworkflow=completeandclose&nextstep=true" : here);
        }
        if (request.query.containsKey("moworkflow"))
        {
            return page(first ? "Link Your Accounts" : "Linked Accounts", "<p>Your accounts are up to date.</p>");
        }
        StringBuilder body = new StringBuilder();
        for (JsonElement element : account(server).getAsJsonArray("organizations"))
        {
            JsonObject organization = element.getAsJsonObject();
            String id = organization.get("id").getAsString();
            boolean isLinked = mine.contains(new JsonPrimitive(id));
            body.append(link(here + "&do=" + (isLinked ? "unlink" : "link") + "&org=" + id,
                    (isLinked ? "Unlink your " : "Link your ") + organization.get("name").getAsString() + " account"));
        }
        if (!first)
        {
            body.append(link(here + "&moworkflow=completeandclose", "Done"));
        }
        return page(first ? "Link Your Accounts" : "Linked Accounts", body.toString());
    }

    private static JsonObject organization(StandInServer server, String id)
    {
        for (JsonElement organization : account(server).getAsJsonArray("organizations"))
        {
            if (organization.getAsJsonObject().get("id").getAsString().equals(id))
            {
                return organization.getAsJsonObject();
            }
        }
        return null;
    }

    private static Response page(String title, String body)
    {
        return Response.of(200, "text/html; charset=utf-8", "<html><head><title>" + Xml.escape(title) + "</title></head><body><h1>"
                + Xml.escape(title) + "</h1>" + body + "</body></html>");
    }

    private static String link(String href, String text)
    {
        return "<p><a href=\"" + Xml.escape(href) + "\">" + Xml.escape(text) + "</a></p>";
    }

    private static Response redirect(String location)
    {
        return Response.status(302).header("Location", location);
    }

    //endregion

    private static Response success(String name, int year, boolean success)
    {
        return Response.xml(root(name, year, el("Success", success)));
    }
}
