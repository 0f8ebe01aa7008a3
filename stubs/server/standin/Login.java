package standin;

import static standin.StandInServer.str;
import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * Getting in: the phone book, authenticate (password, one-time token, device), the patients,
 * terms, two-factor, password change, devices for passcode login, the web pages of sign-up,
 * account recovery and the web login, the ticket's renewal, the audit log, logout and the report
 * address.
 */
final class Login
{
    /**
     * Tickets that only allow the next step of the login, to the user: the two-factor code
     * ("code") or a new password ("password"). They become full tickets after that step.
     */
    private static final Map<String, String[]> RESTRICTED = new HashMap<>();
    /** Two-factor codes sent, by user name. */
    private static final Map<String, String> CODES = new HashMap<>();
    /** One-time login tokens from the web login, to the user name. */
    private static final Map<String, String> ONE_TIME_TOKENS = new HashMap<>();
    private static final Random RANDOM = new Random();
    /** The 2018 feature bit that lets a logged-in user add a device without the password again. */
    private static final long SECONDARY_LOGIN_WITHOUT_PASSWORD = 1048576;

    private Login()
    {
    }

    static void register(StandInServer server)
    {
        RESTRICTED.clear();
        CODES.clear();
        ONE_TIME_TOKENS.clear();
        server.route("GET /phonebook.xml", request -> phoneBook(server));
        server.route("POST authenticate", request -> authenticate(server, request));
        server.route("POST token/authenticate", request -> tokenAuthenticate(server, request));
        server.route("POST auth/device/authenticate", request -> deviceAuthenticate(server, request));
        server.route("GET customStrings", request -> customStrings(server));
        server.route("GET patientAccesses", request -> patientAccesses(server, request));
        server.route("GET patientInformation", request -> patientInformation(server, request));
        server.route("GET termsConditions", request -> terms(server, request, "terms"));
        server.route("GET proxyDisclaimer", request -> terms(server, request, "proxyDisclaimer"));
        server.route("GET acceptTermsConditions", request -> acceptTerms(server, request));
        server.route("POST auth/twofactor/sendcode", request -> sendCode(server, request));
        server.route("POST auth/twofactor/validatecode", request -> validateCode(server, request));
        server.route("POST auth/password/change", request -> changePassword(server, request));
        server.route("POST auth/device/add", request -> addDevice(server, request));
        server.route("GET keepAlive", request -> keepAlive(server, request));
        server.route("POST logAudit", request -> audit(server, request, "AuditLog"));
        server.route("POST logout", request -> logout(server, request));
        server.route("POST /report", request -> report(server, request));
        server.route("GET /MyChart/Authentication/Login", request -> page("Log in", link("/MyChart/Authentication/SAML/Login", "Log in with your organization account")));
        server.route("GET /MyChart/Authentication/SAML/Login", request -> page("Organization account", form("/MyChart/Authentication/SAML/Login", "username", "password")));
        server.route("POST /MyChart/Authentication/SAML/Login", request -> samlLogin(server, request));
        server.route("GET /MyChart/signup", request -> page("Sign up", form("/MyChart/signup", "username", "password", "name")));
        server.route("POST /MyChart/signup", request -> signUp(server, request));
        server.route("GET /MyChart/recoverpassword", request -> page("Reset your password", form("/MyChart/recoverpassword", "username", "email", "password")));
        server.route("POST /MyChart/recoverpassword", request -> recoverPassword(server, request));
        server.route("GET /MyChart/recoverusername", request -> page("Find your username", form("/MyChart/recoverusername", "email")));
        server.route("POST /MyChart/recoverusername", request -> recoverUsername(server, request));
    }

    private static JsonObject org(StandInServer server)
    {
        return server.state.getAsJsonObject("org");
    }

    /** The user's organization ("org", an OrgID), whose features and security points the user gets: the main one by default. */
    private static JsonObject org(StandInServer server, JsonObject user)
    {
        JsonObject webLogin = server.state.getAsJsonObject("webLoginOrg");
        return webLogin.get("orgId").getAsString().equals(str(user, "org")) ? webLogin : org(server);
    }

    //region The phone book

    private static Response phoneBook(StandInServer server)
    {
        JsonObject org = org(server);
        String base = server.baseUrl();
        String main = webServer(server, org,
                option("SIGNUPURL", base + "/MyChart/signup"),
                option("PASSWORDRECOVERYURL", base + "/MyChart/recoverpassword"),
                option("USERNAMERECOVERYURL", base + "/MyChart/recoverusername"));
        // The second organization logs its patients in on its own web page.
        String web = webServer(server, server.state.getAsJsonObject("webLoginOrg"),
                option("ANDROIDCUSTOMLOGIN", base + "/MyChart/Authentication/Login"));
        return Response.xml(parent("ArrayOfWebServer",
                main,
                web,
                el("MinAndroidVersion", org.get("minAndroidVersion").getAsString()),
                el("ReportAddress", base + "/report")));
    }

    private static String webServer(StandInServer server, JsonObject org, String... options)
    {
        return parent("WebServer",
                el("OrgID", org.get("orgId").getAsString()),
                el("country", "US"),
                el("name", org.get("name").getAsString()),
                el("MyChartBrandName", org.get("brandName").getAsString()),
                el("locations", org.get("locations").getAsString()),
                el("url", server.serviceUrl()),
                el("WebsiteName", "MyChart"),
                parent("ArrayOfOptions", options));
    }

    private static String option(String key, String value)
    {
        return parent("Option", el("key", key), el("value", value));
    }

    //endregion

    //region Authenticate

    private static Response authenticate(StandInServer server, Request request)
    {
        JsonObject user = server.user(request.xml("Username"));
        if (user == null || !user.get("password").getAsString().equals(request.xml("Password")))
        {
            return failed("Failed");
        }
        return loginResponse(server, user, request.xml("DeviceID"));
    }

    /** A one-time token from the web login, good once. */
    private static Response tokenAuthenticate(StandInServer server, Request request)
    {
        String username = ONE_TIME_TOKENS.remove(String.valueOf(request.xml("Token")));
        if (username == null || !username.equalsIgnoreCase(request.xml("Username")))
        {
            return failed("Failed");
        }
        return loginResponse(server, server.user(username), request.xml("DeviceID"));
    }

    /** The token this device got when the user set up a passcode or fingerprint. */
    private static Response deviceAuthenticate(StandInServer server, Request request)
    {
        JsonObject user = server.user(request.xml("Username"));
        JsonObject device = user == null ? null : Account.device(user, request.xml("DeviceID"), null);
        if (device == null)
        {
            return failed("SecondaryLoginDeviceNotFound");
        }
        if (!device.get("token").getAsString().equals(request.xml("AuthenticationToken")))
        {
            return failed("SecondaryLoginInvalidAuthToken");
        }
        if (!device.get("password").getAsString().equals(user.get("password").getAsString()))
        {
            return failed("SecondaryLoginPasswordChanged");
        }
        return loginResponse(server, user, request.xml("DeviceID"));
    }

    private static Response failed(String status)
    {
        return Response.xml(root("AuthenticateResponse", 2010, el("Status", status), el("ShowTerms", "None")));
    }

    /**
     * The AuthenticateResponse for a user whose credentials were right. A user who still owes a
     * two-factor code or a new password gets a ticket good only for that step.
     */
    static Response loginResponse(StandInServer server, JsonObject user, String deviceId)
    {
        String username = user.get("username").getAsString();
        JsonObject self = server.patientById(user.getAsJsonArray("patients").get(0).getAsString());
        JsonObject features = org(server, user).getAsJsonObject("features");
        StringBuilder available = new StringBuilder();
        for (String year : features.keySet())
        {
            available.append(el("Available" + year + "Features", features.get(year).getAsString()));
        }
        StringBuilder enabled = new StringBuilder();
        for (JsonElement point : org(server, user).getAsJsonArray("securityPoints"))
        {
            enabled.append(el("string", point.getAsString()));
        }
        enabled.append(patientSecurityPoints(self));
        if (user.getAsJsonArray("patients").size() > 1)
        {
            enabled.append(el("string", "PROXYACCESS"));
        }
        String status = user.has("status") ? user.get("status").getAsString() : "Success";
        boolean needsCode = user.has("twoFactor") && !has(user.getAsJsonObject("twoFactor").getAsJsonArray("trustedDevices"), deviceId);
        String ticket = server.issueTicket(username);
        if (needsCode || status.equals("PasswordExpired"))
        {
            server.tickets.remove(ticket);
            RESTRICTED.put(ticket, new String[]{username, needsCode ? "code" : "password"});
        }
        StringBuilder twoFactor = new StringBuilder();
        if (user.has("twoFactor"))
        {
            twoFactor.append(el("TwoFactorStatus", needsCode ? "6" : "2"))
                    .append(el("TwoFactorAllowedDestinations", user.getAsJsonObject("twoFactor").get("destinations").getAsString()))
                    .append(el("AllowTrustedDevices", "true"));
        }
        return Response.xml(root("AuthenticateResponse", 2010,
                el("Status", status),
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
                twoFactor.toString(),
                available.toString()))
                .header("X-Epic-Authenticator", ticket);
    }

    private static boolean has(JsonArray array, String value)
    {
        for (JsonElement element : array)
        {
            if (element.getAsString().equals(value))
            {
                return true;
            }
        }
        return false;
    }

    /** The ticket of the request's Authorization header ("MyChart user:ticket[:method]"), or null. */
    private static String ticketOf(Request request)
    {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("MyChart "))
        {
            return null;
        }
        String[] parts = authorization.substring("MyChart ".length()).split(":");
        return parts.length > 1 ? parts[1] : null;
    }

    /** The user of a ticket good only for the given step, or null. */
    private static String restrictedUser(Request request, String step)
    {
        String[] holder = RESTRICTED.get(String.valueOf(ticketOf(request)));
        return holder != null && holder[1].equals(step) ? holder[0] : null;
    }

    /** Makes a ticket good only for one step a full ticket. */
    private static void unrestrict(StandInServer server, Request request)
    {
        String ticket = ticketOf(request);
        String[] holder = RESTRICTED.remove(ticket);
        server.tickets.put(ticket, holder[0]);
    }

    //endregion

    //region After the password: patients, strings, terms

    private static Response customStrings(StandInServer server)
    {
        StringBuilder strings = new StringBuilder();
        JsonObject custom = org(server).getAsJsonObject("customStrings");
        for (String key : custom.keySet())
        {
            strings.append(el("key", key)).append(el("string", custom.get(key).getAsString()));
        }
        return Response.xml(root("dict", 2010, strings.toString()));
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
            for (JsonElement point : org(server, user).getAsJsonArray("securityPoints"))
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

    /** The terms (or the proxy disclaimer) as HTML text in a string element. */
    private static Response terms(StandInServer server, Request request, String which)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        return Response.xml(root("string", request.year, Xml.escape(org(server).get(which).getAsString())));
    }

    private static Response acceptTerms(StandInServer server, Request request)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        server.user(request.user).remove("terms");
        return Response.xml(root("string", 2010, "true"));
    }

    //endregion

    //region Two-factor code

    /** Sends a new code to the chosen destination (1 e-mail, 2 text message). */
    private static Response sendCode(StandInServer server, Request request)
    {
        String username = restrictedUser(request, "code");
        if (username == null)
        {
            return Response.status(401);
        }
        JsonObject twoFactor = server.user(username).getAsJsonObject("twoFactor");
        String destination = request.xml("Destination");
        if (!twoFactor.get("destinations").getAsString().contains(String.valueOf(destination)))
        {
            return Response.xml(root("TwoFactorCodeSendResponse", 2015, el("SendCodeStatus", "3")));
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(username, code);
        sent(server, twoFactor.get("1".equals(destination) ? "email" : "phone").getAsString(), "Your code is " + code);
        return Response.xml(root("TwoFactorCodeSendResponse", 2015, el("SendCodeStatus", "1")));
    }

    private static Response validateCode(StandInServer server, Request request)
    {
        String username = restrictedUser(request, "code");
        if (username == null)
        {
            return Response.status(401);
        }
        String code = CODES.get(username);
        if (code == null || !code.equals(request.xml("Code")))
        {
            return Response.xml(root("TwoFactorCodeValidateResponse", 2015, el("ValidateCodeStatus", "2")));
        }
        CODES.remove(username);
        JsonObject user = server.user(username);
        if ("true".equals(request.xml("TrustThisDevice")))
        {
            user.getAsJsonObject("twoFactor").getAsJsonArray("trustedDevices").add(request.xml("ID"));
        }
        if (user.has("status"))
        {
            // The password is still to be changed.
            RESTRICTED.get(ticketOf(request))[1] = "password";
        }
        else
        {
            unrestrict(server, request);
        }
        return Response.xml(root("TwoFactorCodeValidateResponse", 2015, el("ValidateCodeStatus", "1")));
    }

    /** What the server sent the user, by e-mail or text message, newest last. */
    private static void sent(StandInServer server, String to, String text)
    {
        JsonObject message = new JsonObject();
        message.addProperty("to", to);
        message.addProperty("text", text);
        outbox(server).add(message);
        System.out.println("stand-in server sent to " + to + ": " + text);
    }

    static JsonArray outbox(StandInServer server)
    {
        if (!server.state.has("outbox"))
        {
            server.state.add("outbox", new JsonArray());
        }
        return server.state.getAsJsonArray("outbox");
    }

    //endregion

    //region Password and devices

    /** Changes the password: of a user whose password expired, or from account settings. */
    private static Response changePassword(StandInServer server, Request request)
    {
        String username = request.user != null ? request.user : restrictedUser(request, "password");
        if (username == null)
        {
            return Response.status(401);
        }
        JsonObject user = server.user(username);
        String newPassword = request.xml("NewPassword");
        String error = null;
        if (!user.get("password").getAsString().equals(request.xml("CurrentPassword")))
        {
            error = "The current password is not right.";
        }
        else if (newPassword == null || newPassword.length() < 8 || newPassword.equals(request.xml("CurrentPassword")))
        {
            error = org(server).getAsJsonObject("customStrings").get("PasswordRequirements").getAsString();
        }
        if (error != null)
        {
            return Response.xml(root("ChangePasswordResponse", 2017, el("Success", "false"), el("ErrorMessage", error)));
        }
        user.addProperty("password", newPassword);
        user.remove("status");
        if (request.user == null)
        {
            unrestrict(server, request);
        }
        return Response.xml(root("ChangePasswordResponse", 2017, el("Success", "true")));
    }

    /** Adds this device for passcode or fingerprint login; its token stands for the password. */
    private static Response addDevice(StandInServer server, Request request)
    {
        JsonObject user = server.user(request.xml("Username"));
        if (request.user == null || user == null || !request.user.equalsIgnoreCase(request.xml("Username")))
        {
            return Response.status(401);
        }
        // Without a password only where the organization lets the ticket stand for it.
        boolean withoutPassword = String.valueOf(request.xml("Password")).isEmpty()
                && (Long.parseLong(org(server).getAsJsonObject("features").get("2018").getAsString()) & SECONDARY_LOGIN_WITHOUT_PASSWORD) != 0;
        if (!withoutPassword && !user.get("password").getAsString().equals(request.xml("Password")))
        {
            return Response.xml(root("AddDeviceResponse", 2015, el("Status", "2")));
        }
        String id = Xml.first(Xml.first(request.body, "Device"), "ID");
        JsonObject device = Account.device(user, id, null);
        if (device == null)
        {
            device = new JsonObject();
            device.addProperty("id", id);
            Account.devices(user).add(device);
        }
        device.addProperty("name", Xml.first(Xml.first(request.body, "Device"), "Name"));
        device.addProperty("app", Xml.first(Xml.first(request.body, "Device"), "AppID"));
        device.addProperty("token", UUID.randomUUID().toString());
        device.addProperty("password", user.get("password").getAsString());
        return Response.xml(root("AddDeviceResponse", 2015, el("Status", "1"), el("AuthenticationToken", device.get("token").getAsString())));
    }

    //endregion

    //region Tickets, web pages, audit, logout, reports

    /** Keeps the session alive: the old ticket ends and a new one comes in X-Epic-Authenticator. */
    private static Response keepAlive(StandInServer server, Request request)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        server.tickets.remove(ticketOf(request));
        String ticket = server.issueTicket(request.user);
        return Response.xml(root("KeepAliveResponse", 2010, el("Success", "true"))).header("X-Epic-Authenticator", ticket);
    }

    /** Keeps the audit entries of a batch or of a logout, with their user. */
    private static Response audit(StandInServer server, Request request, String root)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        if (!server.state.has("audit"))
        {
            server.state.add("audit", new JsonArray());
        }
        for (String log : Xml.all(request.body, "WPLog"))
        {
            JsonObject entry = new JsonObject();
            entry.addProperty("user", request.user);
            entry.addProperty("type", Xml.first(log, "Type"));
            entry.addProperty("action", Xml.first(log, "Action"));
            entry.addProperty("comment", Xml.first(log, "Comment"));
            server.state.getAsJsonArray("audit").add(entry);
        }
        return Response.xml(root(root + "Response", 2010, el("Success", "true")));
    }

    /** Ends the ticket, keeping the audit entries sent with it. */
    private static Response logout(StandInServer server, Request request)
    {
        Response response = audit(server, request, "Logout");
        server.tickets.remove(ticketOf(request));
        return response;
    }

    /** An error report the user chose to send. */
    private static Response report(StandInServer server, Request request)
    {
        if (!server.state.has("reports"))
        {
            server.state.add("reports", new JsonArray());
        }
        server.state.getAsJsonArray("reports").add(request.body);
        return Response.of(200, "text/plain", "Thank you");
    }

    /** The organization's web login: a right password goes back to the app with a one-time token. */
    private static Response samlLogin(StandInServer server, Request request) throws Exception
    {
        Map<String, String> form = form(request);
        JsonObject user = server.user(form.get("username"));
        if (user == null || !user.get("password").getAsString().equals(form.get("password")))
        {
            return redirect("/MyChart/Authentication/SAML/ShowMobileErrorPage?message=" + encode("The username or password is not right.") + "&status=INVALID_CREDENTIAL");
        }
        String token = UUID.randomUUID().toString();
        ONE_TIME_TOKENS.put(token, user.get("username").getAsString());
        return redirect("/MyChart/Authentication/SAML/ShowMobileLoginPage?token=" + token + "&username=" + encode(user.get("username").getAsString()));
    }

    /** A new account: a new user with a new patient record. */
    private static Response signUp(StandInServer server, Request request) throws Exception
    {
        Map<String, String> form = form(request);
        String username = form.getOrDefault("username", "");
        String name = form.getOrDefault("name", "");
        if (username.isEmpty() || name.isEmpty() || form.getOrDefault("password", "").length() < 8 || server.user(username) != null)
        {
            return page("Sign up", "<p>That username is taken or a field is missing.</p>" + form("/MyChart/signup", "username", "password", "name"));
        }
        JsonObject patients = server.state.getAsJsonObject("patients");
        String id = "P" + (patients.size() + 1);
        JsonObject patient = new JsonObject();
        patient.addProperty("id", id);
        patient.addProperty("name", name);
        patients.add(id, patient);
        JsonObject user = new JsonObject();
        user.addProperty("username", username);
        user.addProperty("password", form.get("password"));
        JsonArray own = new JsonArray();
        own.add(id);
        user.add("patients", own);
        server.state.getAsJsonArray("users").add(user);
        return redirect("/MyChart/signup?moworkflow=signupcomplete");
    }

    private static Response recoverPassword(StandInServer server, Request request) throws Exception
    {
        Map<String, String> form = form(request);
        JsonObject user = server.user(form.getOrDefault("username", ""));
        if (user == null || !user.has("email") || !user.get("email").getAsString().equalsIgnoreCase(form.get("email"))
                || form.getOrDefault("password", "").length() < 8)
        {
            return page("Reset your password", "<p>We could not find that account.</p>" + form("/MyChart/recoverpassword", "username", "email", "password"));
        }
        user.addProperty("password", form.get("password"));
        user.remove("status");
        return redirect("/MyChart/recoverpassword?moworkflow=passwordresetcomplete");
    }

    private static Response recoverUsername(StandInServer server, Request request) throws Exception
    {
        String email = form(request).getOrDefault("email", "");
        for (JsonElement element : server.state.getAsJsonArray("users"))
        {
            JsonObject user = element.getAsJsonObject();
            if (user.has("email") && user.get("email").getAsString().equalsIgnoreCase(email))
            {
                sent(server, email, "Your username is " + user.get("username").getAsString());
            }
        }
        // The same answer whether or not the address is known.
        return redirect("/MyChart/recoverusername?moworkflow=completeandclose");
    }

    private static Map<String, String> form(Request request) throws Exception
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.body.split("&"))
        {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2)
            {
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return form;
    }

    private static Response page(String title, String body)
    {
        return Response.of(200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static String form(String action, String... fields)
    {
        StringBuilder form = new StringBuilder("<form method=\"post\" action=\"" + action + "\">");
        for (String field : fields)
        {
            form.append("<p><label>").append(field).append(" <input name=\"").append(field).append("\" type=\"")
                    .append(field.equals("password") ? "password" : "text").append("\"></label></p>");
        }
        return form.append("<button type=\"submit\">Continue</button></form>").toString();
    }

    private static String link(String href, String text)
    {
        return "<p><a href=\"" + href + "\">" + text + "</a></p>";
    }

    private static Response redirect(String location)
    {
        return Response.of(302, "text/plain", "").header("Location", location);
    }

    private static String encode(String text)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(text), "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    //endregion
}
