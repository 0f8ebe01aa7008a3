/*
 * Stand-in for the organization's server, which cannot be had here: one small HTTP server on
 * 127.0.0.1 that serves the phone book (pointing back at itself) and the calls the app makes, in
 * the shapes the app's parsers read (XML for the library, JSON for the components). Its state
 * starts from the seed files beside it and changes as requests come in.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer
{
    /** The seed files: one JSON object each, their top-level keys merged into the state. */
    public static final File SEED_FOLDER = new File("stubs/server/seed");

    private static final Pattern SERVICE_PATH = Pattern.compile("^/MyChart(_\\d{4})?/(?:(\\d+)/)?(.*)$");

    private final HttpServer _server;
    private final Map<String, Handler> _routes = new LinkedHashMap<>();
    /** All the server knows: the seed, changed by the requests. */
    public final JsonObject state = new JsonObject();
    /** Tickets it issued, to the user name they were issued to. */
    public final Map<String, String> tickets = new HashMap<>();
    /** Every request, newest last, as "METHOD path". */
    public final List<String> requests = new ArrayList<>();

    public interface Handler
    {
        Response handle(Request request) throws Exception;
    }

    /** A request to the server, with the parts of the library's service path taken apart. */
    public static class Request
    {
        public String method;
        public String path;
        /** The namespace year of the service, 2010 for none. */
        public int year = 2010;
        /** The patient index in the path, -1 for none. */
        public int patientIndex = -1;
        public String service;
        /** The path segments after the service name. */
        public List<String> args = new ArrayList<>();
        public Map<String, String> query = new HashMap<>();
        public String body = "";
        public HttpExchange exchange;
        /** The user whose ticket came with the request, null without a valid one. */
        public String user;

        public String header(String name)
        {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The text of the first element of the body with this name (any namespace), or null. */
        public String xml(String element)
        {
            return Xml.first(body, element);
        }

        public JsonObject json()
        {
            return JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
        }
    }

    public static class Response
    {
        int status = 200;
        String contentType;
        byte[] body;
        Map<String, String> headers = new HashMap<>();

        public static Response xml(String xml)
        {
            return of(200, "text/xml; charset=utf-8", xml);
        }

        public static Response json(JsonElement json)
        {
            return of(200, "application/json; charset=utf-8", json.toString());
        }

        public static Response of(int status, String contentType, String body)
        {
            Response response = new Response();
            response.status = status;
            response.contentType = contentType;
            response.body = body.getBytes(StandardCharsets.UTF_8);
            return response;
        }

        public static Response status(int status)
        {
            return of(status, "text/plain", "");
        }

        public Response header(String name, String value)
        {
            headers.put(name, value);
            return this;
        }
    }

    private StandInServer(int port) throws IOException
    {
        File[] seeds = SEED_FOLDER.listFiles((dir, name) -> name.endsWith(".json"));
        for (File seed : seeds)
        {
            JsonObject part = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : part.entrySet())
            {
                state.add(entry.getKey(), entry.getValue());
            }
        }
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.createContext("/", this::serve);
        Login.register(this);
        ShareEverywhere.register(this);
        Results.register(this);
        Health.register(this);
        Messages.register(this);
        TrackMyHealth.register(this);
        Home.register(this);
        Appointments.register(this);
        Billing.register(this);
        Clinical.register(this);
        Arrival.register(this);
        WebPages.register(this);
        ToDo.register(this);
        Account.register(this);
    }

    /** Starts a server on the given port of 127.0.0.1 (0 for a free one). */
    public static StandInServer start(int port) throws IOException
    {
        StandInServer server = new StandInServer(port);
        server._server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server: " + server.phoneBookUrl());
    }

    public void stop()
    {
        _server.stop(0);
    }

    /** http://127.0.0.1:port, without a slash at the end. */
    public String baseUrl()
    {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    /** The phone book's address: the app's custom server setting points here. */
    public String phoneBookUrl()
    {
        return baseUrl() + "/phonebook.xml";
    }

    /** The organization's web-service address, as the phone book gives it. */
    public String serviceUrl()
    {
        return baseUrl() + "/MyChart";
    }

    /**
     * Registers a handler. The key is "METHOD service" for library calls, where the service may
     * have slashes, and "METHOD /path" for any other path.
     */
    public void route(String key, Handler handler)
    {
        _routes.put(key, handler);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException
    {
        Response response;
        Request request = new Request();
        try
        {
            request.exchange = exchange;
            request.method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            request.path = uri.normalize().getPath().replaceAll("/{2,}", "/");
            request.body = read(exchange.getRequestBody());
            if (uri.getRawQuery() != null)
            {
                for (String pair : uri.getRawQuery().split("&"))
                {
                    String[] parts = pair.split("=", 2);
                    request.query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                }
            }
            request.user = userOf(exchange.getRequestHeaders().getFirst("Authorization"));
            requests.add(request.method + " " + uri);
            response = dispatch(request);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response = Response.of(500, "text/plain", String.valueOf(e));
        }
        for (Map.Entry<String, String> header : response.headers.entrySet())
        {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        if (response.contentType != null)
        {
            exchange.getResponseHeaders().add("Content-Type", response.contentType);
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(response.body);
        }
    }

    private Response dispatch(Request request) throws Exception
    {
        Handler handler = _routes.get(request.method + " " + request.path);
        if (handler != null)
        {
            return handler.handle(request);
        }
        Matcher matcher = SERVICE_PATH.matcher(request.path);
        if (!matcher.matches())
        {
            return Response.status(404);
        }
        if (matcher.group(1) != null)
        {
            request.year = Integer.parseInt(matcher.group(1).substring(1));
        }
        if (matcher.group(2) != null)
        {
            request.patientIndex = Integer.parseInt(matcher.group(2));
        }
        String[] segments = matcher.group(3).split("/");
        // The longest registered service name that starts the path; the rest are its arguments.
        for (int length = segments.length; length > 0; length--)
        {
            String service = String.join("/", java.util.Arrays.copyOfRange(segments, 0, length));
            handler = _routes.get(request.method + " " + service);
            if (handler != null)
            {
                request.service = service;
                for (int i = length; i < segments.length; i++)
                {
                    request.args.add(URLDecoder.decode(segments[i], "UTF-8"));
                }
                return handler.handle(request);
            }
        }
        return Response.status(404);
    }

    /** The object's value under the key as a string; otherwise when there is none (or it is not a plain value). */
    static String str(JsonObject object, String key, String otherwise)
    {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : otherwise;
    }

    static String str(JsonObject object, String key)
    {
        return str(object, key, null);
    }

    //region Users and tickets

    /** The seed's user with this name (any case), or null. */
    public JsonObject user(String username)
    {
        for (JsonElement user : state.getAsJsonArray("users"))
        {
            if (user.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username))
            {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** Issues a new ticket for the user. */
    String issueTicket(String username)
    {
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, username);
        return ticket;
    }

    /** The user of an "Authorization: MyChart user:ticket[:method]" header, or null. */
    private String userOf(String authorization)
    {
        if (authorization == null || !authorization.startsWith("MyChart "))
        {
            return null;
        }
        String[] parts = authorization.substring("MyChart ".length()).split(":");
        String user = parts.length > 1 ? tickets.get(parts[1]) : null;
        return user != null && user.equalsIgnoreCase(parts[0]) ? user : null;
    }

    /**
     * The patient that the request's index names for its user (0 is the user's own record), or
     * null when there is no valid ticket or no such patient.
     */
    public JsonObject patient(Request request)
    {
        if (request.user == null)
        {
            return null;
        }
        JsonArray patients = user(request.user).getAsJsonArray("patients");
        int index = Math.max(request.patientIndex, 0);
        return index < patients.size() ? patientById(patients.get(index).getAsString()) : null;
    }

    public JsonObject patientById(String id)
    {
        return state.getAsJsonObject("patients").getAsJsonObject(id);
    }

    //endregion

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
