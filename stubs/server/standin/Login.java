package standin;

import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.Xml.root;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/** Getting in: the phone book, authenticate, the patients, terms, two-factor, logout. */
final class Login
{
    private Login()
    {
    }

    static void register(StandInServer server)
    {
        server.route("GET /phonebook.xml", request -> phoneBook(server));
        server.route("POST authenticate", request -> authenticate(server, request));
        server.route("GET customStrings", request -> Response.xml(root("dict", 2010)));
        server.route("GET patientAccesses", request -> patientAccesses(server, request));
        server.route("GET patientInformation", request -> patientInformation(server, request));
        server.route("POST logAudit", request -> Response.xml(root("Success", 2010)));
    }

    private static JsonObject org(StandInServer server)
    {
        return server.state.getAsJsonObject("org");
    }

    private static Response phoneBook(StandInServer server)
    {
        JsonObject org = org(server);
        String webServer = parent("WebServer",
                el("OrgID", org.get("orgId").getAsString()),
                el("country", "US"),
                el("name", org.get("name").getAsString()),
                el("MyChartBrandName", org.get("brandName").getAsString()),
                el("locations", org.get("locations").getAsString()),
                el("url", server.serviceUrl()),
                el("WebsiteName", "MyChart"),
                parent("ArrayOfOptions"));
        return Response.xml(parent("ArrayOfWebServer",
                webServer,
                el("MinAndroidVersion", org.get("minAndroidVersion").getAsString()),
                el("ReportAddress", server.baseUrl() + "/report")));
    }

    private static Response authenticate(StandInServer server, Request request)
    {
        String username = request.xml("Username");
        JsonObject user = server.user(username);
        if (user == null || !user.get("password").getAsString().equals(request.xml("Password")))
        {
            return Response.xml(root("AuthenticateResponse", 2010, el("Status", "Failed")));
        }
        return loginResponse(server, user);
    }

    /** The AuthenticateResponse for a user whose credentials were right. */
    static Response loginResponse(StandInServer server, JsonObject user)
    {
        JsonObject self = server.patientById(user.getAsJsonArray("patients").get(0).getAsString());
        JsonObject features = org(server).getAsJsonObject("features");
        StringBuilder available = new StringBuilder();
        for (String year : features.keySet())
        {
            available.append(el("Available" + year + "Features", features.get(year).getAsString()));
        }
        StringBuilder enabled = new StringBuilder();
        for (JsonElement point : org(server).getAsJsonArray("securityPoints"))
        {
            enabled.append(el("string", point.getAsString()));
        }
        enabled.append(patientSecurityPoints(self));
        if (user.getAsJsonArray("patients").size() > 1)
        {
            enabled.append(el("string", "PROXYACCESS"));
        }
        String ticket = server.issueTicket(user.get("username").getAsString());
        return Response.xml(root("AuthenticateResponse", 2010,
                el("Status", user.has("status") ? user.get("status").getAsString() : "Success"),
                el("Ticket", ticket),
                el("Method", "1"),
                el("IsPatient", "true"),
                el("AccountID", self.get("id").getAsString()),
                el("Name", self.get("name").getAsString()),
                el("LegalName", self.get("name").getAsString()),
                el("DisplayName", self.get("name").getAsString()),
                el("HomeURL", ""),
                el("ShowTerms", user.has("terms") ? user.get("terms").getAsString() : "None"),
                el("DeviceTimeout", org(server).get("deviceTimeoutMinutes").getAsString()),
                el("TicketTimeout", org(server).get("ticketTimeoutMinutes").getAsString()),
                el("AllowRxRefill", "true"),
                parent("EnabledFeatures", enabled.toString()),
                available.toString()))
                .header("X-Epic-Authenticator", ticket);
    }

    private static Response patientAccesses(StandInServer server, Request request)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        StringBuilder accesses = new StringBuilder();
        JsonObject user = server.user(request.user);
        for (int i = 1; i < user.getAsJsonArray("patients").size(); i++)
        {
            JsonObject patient = server.patientById(user.getAsJsonArray("patients").get(i).getAsString());
            StringBuilder enabled = new StringBuilder();
            for (JsonElement point : org(server).getAsJsonArray("securityPoints"))
            {
                enabled.append(el("string", point.getAsString()));
            }
            enabled.append(patientSecurityPoints(patient));
            accesses.append(parent("PatientAccess",
                    el("AccountID", patient.get("id").getAsString()),
                    el("Name", patient.get("name").getAsString()),
                    el("LegalName", patient.get("name").getAsString()),
                    el("DisplayName", patient.get("name").getAsString()),
                    el("HomeURL", ""),
                    el("Status", "1"),
                    parent("EnabledFeatures", enabled.toString())));
        }
        return Response.xml(root("ArrayOfPatientAccess", 2010, accesses.toString()));
    }

    /** The patient's own security points (a patient's "securityPoints" in the state), besides the org's. */
    private static String patientSecurityPoints(JsonObject patient)
    {
        StringBuilder points = new StringBuilder();
        if (patient.has("securityPoints"))
        {
            for (JsonElement point : patient.getAsJsonArray("securityPoints"))
            {
                points.append(el("string", point.getAsString()));
            }
        }
        return points.toString();
    }

    private static Response patientInformation(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        return Response.xml(root("PatientInformation", 2010, el("AccountID", patient.get("id").getAsString())));
    }
}
