package standin;

import static standin.StandInServer.str;
import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * The org's web pages that the app opens with a one-time login token. GetMyChartLoginToken issues
 * a fresh token for the ticket's patient and the mode the app names (the custom mode stands for the
 * mode given as its "mode" parameter) and answers the page's address, which names the mode and the
 * parameters sent; /MyChart/inside.asp shows the page of a token's mode, and its links act and
 * lead on. Each area serves its modes' pages through {@link #pages}; a mode no area serves shows a
 * plain page with its name. A page sets two cookies: the session (its token) and the device (its
 * patient). Logging out of the web (Home/Logout, with the session cookie) ends the session's token
 * and leads to the bye page.
 * <p>
 * This file serves letters, questionnaires, the symptom checker and e-visits, from the seed
 * (web.json):
 * <ul>
 * <li>letters.&lt;patient&gt;[]: "id", "date", "from", "subject", "body", "unread" (its page marks it read)</li>
 * <li>questionnaires.&lt;patient&gt;[]: "id", "name", "question", "answers"[], "due" (answering ends it, keeping "answer")</li>
 * <li>symptoms[]: "id", "name", "advice", "care": "visit" (a link to the visits) or "message" (the answers
 * can go to the care team, whose advice, from "from", joins the patient's messages)</li>
 * <li>evisitReasons[]: "id", "name"; a started e-visit joins evisits.&lt;patient&gt;[] ("reason", "date")</li>
 * </ul>
 */
final class WebPages
{
    /** The token a page was opened with, to what it was issued for. */
    private static final String TOKENS = "webTokens";
    /** The pages of the areas' modes, by the mode in lower case. */
    private static final Map<String, Page> PAGES = new ConcurrentHashMap<>();

    /** A mode's page: what a request with a valid token shows. */
    interface Page
    {
        Response show(StandInServer server, Request request, Opened opened) throws Exception;
    }

    /** What a valid token opened: its patient, its page's mode and the page's own address to link on from. */
    static final class Opened
    {
        final JsonObject patient;
        final String mode;
        final String here;

        private Opened(JsonObject patient, String mode, String here)
        {
            this.patient = patient;
            this.mode = mode;
            this.here = here;
        }
    }

    private WebPages()
    {
    }

    static void register(StandInServer server)
    {
        server.route("POST GetMyChartLoginToken", request -> loginToken(server, request));
        server.route("GET /MyChart/inside.asp", request -> webPage(server, request));
        server.route("GET /MyChart/Home/Logout", request -> logout(server, request));
        server.route("GET /MyChart/bye.asp", request -> page("Logged Out", "<p>You have logged out.</p>"));
        pages(WebPages::letters, "Letters");
        pages(WebPages::questionnaires, "Questionnaires");
        pages(WebPages::symptomChecker, "symptomchecker");
        pages(WebPages::eVisit, "evisit");
    }

    /** Serves the pages of these modes (in any case) with the page. */
    static void pages(Page page, String... modes)
    {
        for (String mode : modes)
        {
            PAGES.put(mode.toLowerCase(Locale.US), page);
        }
    }

    //region Tokens

    private static Response loginToken(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        if (!server.state.has(TOKENS))
        {
            server.state.add(TOKENS, new JsonObject());
        }
        String mode = request.xml("Mode");
        String token = UUID.randomUUID().toString();
        StringBuilder url = new StringBuilder(server.serviceUrl()).append("/inside.asp?mode=").append(mode).append("&token=").append(token);
        String page = mode;
        for (String parameter : Xml.all(request.body, "Parameter"))
        {
            url.append('&').append(URLEncoder.encode(Xml.first(parameter, "Name"), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(Xml.first(parameter, "Value"), StandardCharsets.UTF_8));
            if ("custommode".equalsIgnoreCase(mode) && "mode".equals(Xml.first(parameter, "Name")))
            {
                page = Xml.first(parameter, "Value");
            }
        }
        JsonObject issued = new JsonObject();
        issued.addProperty("patient", patient.get("id").getAsString());
        issued.addProperty("mode", page);
        server.state.getAsJsonObject(TOKENS).add(token, issued);
        return Response.xml(root("GetMyChartLoginTokenResponse", request.year,
                el("RedirectURL", url.toString()),
                el("IsSsoPost", "false"),
                parent("AllowedHosts", el("string", "127.0.0.1"))));
    }

    /** The page of the token's mode, with the session and language cookies; an unknown token's page has expired. */
    private static Response webPage(StandInServer server, Request request) throws Exception
    {
        JsonObject tokens = server.state.getAsJsonObject(TOKENS);
        String token = request.query.get("token");
        JsonObject issued = tokens == null || token == null ? null : tokens.getAsJsonObject(token);
        if (issued == null)
        {
            return Response.of(403, "text/html", "<html><body>This page has expired.</body></html>");
        }
        request.exchange.getResponseHeaders().add("Set-Cookie", "MyChartSession=" + token);
        request.exchange.getResponseHeaders().add("Set-Cookie", "MyChartDevice=" + str(issued, "patient"));
        Opened opened = new Opened(server.patientById(str(issued, "patient")), str(issued, "mode"), "inside.asp?token=" + token);
        Page page = PAGES.get(opened.mode.toLowerCase(Locale.US));
        return page != null ? page.show(server, request, opened) : page(opened.mode, "");
    }

    /** Ends the web session the session cookie names, and leads to the bye page. */
    private static Response logout(StandInServer server, Request request)
    {
        String cookies = request.header("Cookie");
        JsonObject tokens = server.state.getAsJsonObject(TOKENS);
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*"))
        {
            if (cookie.startsWith("MyChartSession=") && tokens != null)
            {
                tokens.remove(cookie.substring("MyChartSession=".length()));
            }
        }
        return redirect("/MyChart/bye.asp");
    }

    //endregion

    //region Page helpers

    static String link(String href, String text)
    {
        return "<p><a href=\"" + Xml.escape(href) + "\">" + Xml.escape(text) + "</a></p>";
    }

    static Response page(String title, String body)
    {
        return Response.of(200, "text/html; charset=utf-8", "<html><head><title>" + Xml.escape(title) + "</title></head><body><h1>"
                + Xml.escape(title) + "</h1>" + body + "</body></html>");
    }

    static Response redirect(String location)
    {
        return Response.status(302).header("Location", location);
    }

    /** A link by which the page asks the app to close it, with a message to show. */
    private static String close(String message)
    {
        return link("javascript:Android.closeWindow('" + message + "')", "Done");
    }

    private static boolean bool(JsonObject object, String key)
    {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    /** The patient's records under the state's key, made empty when absent. */
    private static JsonArray records(StandInServer server, String key, JsonObject patient)
    {
        if (!server.state.has(key))
        {
            server.state.add(key, new JsonObject());
        }
        JsonObject all = server.state.getAsJsonObject(key);
        String id = patient.get("id").getAsString();
        if (!all.has(id))
        {
            all.add(id, new JsonArray());
        }
        return all.getAsJsonArray(id);
    }

    private static JsonObject find(JsonArray list, String id)
    {
        for (JsonElement item : list)
        {
            if (id != null && id.equals(str(item.getAsJsonObject(), "id")))
            {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    static String day(String isoDate)
    {
        return DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(LocalDate.parse(isoDate.substring(0, 10)));
    }

    //endregion

    //region Letters, questionnaires, symptom checker, e-visits

    /** The list of the patient's letters, or one letter (by "id"), which is then read. */
    private static Response letters(StandInServer server, Request request, Opened opened)
    {
        JsonArray letters = records(server, "letters", opened.patient);
        String list = opened.here + "&mode=letters";
        if (request.query.containsKey("id"))
        {
            JsonObject letter = find(letters, request.query.get("id"));
            if (letter == null)
            {
                return page("Letters", "<p>This letter is not available.</p>" + link(list, "Back to letters"));
            }
            letter.addProperty("unread", false);
            return page(str(letter, "subject"), "<p>" + Xml.escape(str(letter, "from") + ", " + day(str(letter, "date"))) + "</p><p>"
                    + Xml.escape(str(letter, "body")) + "</p>" + link("https://www.example.org/health/letters", "About your letters")
                    + link(list, "Back to letters") + close(""));
        }
        StringBuilder body = new StringBuilder();
        for (JsonElement element : letters)
        {
            JsonObject letter = element.getAsJsonObject();
            body.append(link(list + "&id=" + str(letter, "id"), (bool(letter, "unread") ? "New: " : "") + str(letter, "subject")
                    + " from " + str(letter, "from") + ", " + day(str(letter, "date"))));
        }
        return page("Letters", (letters.size() == 0 ? "<p>You have no letters.</p>" : body.toString()) + close(""));
    }

    /**
     * The patient's questionnaires: the due ones to answer, one (by "id") with its question, and
     * an answer ("do=answer"), which ends it and leads to the page saying the workflow is complete.
     */
    private static Response questionnaires(StandInServer server, Request request, Opened opened)
    {
        JsonArray questionnaires = records(server, "questionnaires", opened.patient);
        JsonObject questionnaire = find(questionnaires, request.query.get("id"));
        String list = opened.here + "&mode=questionnaires";
        if ("answer".equals(request.query.get("do")))
        {
            if (questionnaire == null || !bool(questionnaire, "due") || !questionnaire.getAsJsonArray("answers").toString().contains("\"" + request.query.get("answer") + "\""))
            {
                return page("Questionnaires", "<p>This questionnaire cannot be answered.</p>" + link(list, "Back to questionnaires"));
            }
            questionnaire.addProperty("due", false);
            questionnaire.addProperty("answer", request.query.get("answer"));
            return redirect(list + "&moworkflow=complete");
        }
        if (questionnaire != null && bool(questionnaire, "due"))
        {
            StringBuilder answers = new StringBuilder();
            for (JsonElement answer : questionnaire.getAsJsonArray("answers"))
            {
                answers.append(link(list + "&do=answer&id=" + str(questionnaire, "id") + "&answer=" + URLEncoder.encode(answer.getAsString(), StandardCharsets.UTF_8), answer.getAsString()));
            }
            return page(str(questionnaire, "name"), "<p>" + Xml.escape(str(questionnaire, "question")) + "</p>" + answers);
        }
        StringBuilder body = new StringBuilder("complete".equals(request.query.get("moworkflow")) ? "<p>Thank you. Your answers were sent.</p>" : "");
        for (JsonElement element : questionnaires)
        {
            JsonObject each = element.getAsJsonObject();
            body.append(bool(each, "due") ? link(list + "&id=" + str(each, "id"), str(each, "name"))
                    : "<p>" + Xml.escape(str(each, "name") + ": answered") + "</p>");
        }
        return page("Questionnaires", body + close(""));
    }

    /**
     * The symptoms to check; a checked symptom ("symptom") gives its advice and a link to the
     * visits, or one that sends the answers to the care team ("do=send"), whose advice then waits
     * in the inbox, and leads to that message.
     */
    private static Response symptomChecker(StandInServer server, Request request, Opened opened)
    {
        JsonArray symptoms = server.state.getAsJsonArray("symptoms");
        JsonObject symptom = find(symptoms, request.query.get("symptom"));
        String here = opened.here + "&mode=symptomchecker";
        if (symptom == null)
        {
            StringBuilder body = new StringBuilder("<p>What is bothering you most?</p>");
            for (JsonElement element : symptoms)
            {
                body.append(link(here + "&symptom=" + str(element.getAsJsonObject(), "id"), str(element.getAsJsonObject(), "name")));
            }
            return page("Symptom Checker", body.toString());
        }
        if ("message".equals(str(symptom, "care")) && "send".equals(request.query.get("do")))
        {
            JsonArray inbox = records(server, "messages", opened.patient);
            JsonObject message = new JsonObject();
            message.addProperty("id", "SC" + (inbox.size() + 1));
            message.addProperty("folder", "inbox");
            message.addProperty("from", str(symptom, "from"));
            message.addProperty("date", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
            message.addProperty("unread", true);
            message.addProperty("canReply", true);
            message.addProperty("subject", "Your symptom check: " + str(symptom, "name"));
            message.addProperty("body", str(symptom, "advice"));
            inbox.add(message);
            // The stand-in's encrypted form of a message id is its Base64 text.
            String emid = Base64.getEncoder().encodeToString(str(message, "id").getBytes(StandardCharsets.UTF_8));
            return redirect(opened.here + "&mode=messages&emid=" + URLEncoder.encode(emid, StandardCharsets.UTF_8));
        }
        return page(str(symptom, "name"), "<p>" + Xml.escape(str(symptom, "advice")) + "</p>"
                + ("message".equals(str(symptom, "care")) ? link(here + "&symptom=" + str(symptom, "id") + "&do=send", "Send my answers to my care team")
                        : link(opened.here + "&mode=visitslist", "See your visits")) + link(here, "Check another symptom"));
    }

    /**
     * Starting an e-visit: the reasons to choose; a chosen reason ("do=start") starts one and
     * leads to the page saying the workflow is complete, which lists the patient's e-visits.
     */
    private static Response eVisit(StandInServer server, Request request, Opened opened)
    {
        JsonArray started = records(server, "evisits", opened.patient);
        String here = opened.here + "&mode=evisit";
        if ("start".equals(request.query.get("do")))
        {
            JsonObject reason = find(server.state.getAsJsonArray("evisitReasons"), request.query.get("reason"));
            if (reason == null)
            {
                return page("E-Visit", "<p>Choose a reason for your e-visit.</p>" + link(here, "Back"));
            }
            JsonObject eVisit = new JsonObject();
            eVisit.addProperty("reason", str(reason, "name"));
            eVisit.addProperty("date", LocalDate.now().toString());
            started.add(eVisit);
            return redirect(here + "&moworkflow=complete");
        }
        StringBuilder body = new StringBuilder();
        if ("complete".equals(request.query.get("moworkflow")))
        {
            body.append("<p>Your e-visit was sent. Your care team will answer within one business day.</p>");
        }
        else
        {
            body.append("<p>What would you like care for?</p>");
            for (JsonElement element : server.state.getAsJsonArray("evisitReasons"))
            {
                body.append(link(here + "&do=start&reason=" + str(element.getAsJsonObject(), "id"), str(element.getAsJsonObject(), "name")));
            }
        }
        for (JsonElement element : started)
        {
            body.append("<p>").append(Xml.escape(str(element.getAsJsonObject(), "reason") + ", sent " + day(str(element.getAsJsonObject(), "date")))).append("</p>");
        }
        return page("E-Visit", body + close("complete".equals(request.query.get("moworkflow")) ? "Your e-visit was sent." : ""));
    }

    //endregion
}
