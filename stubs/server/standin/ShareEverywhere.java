package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * Share Everywhere: a fresh share token for the patient each time, kept with whom it is for. And the
 * Now component's context: the patient's current encounter (the seed's nowEncounters.&lt;patient id&gt;),
 * or none.
 */
final class ShareEverywhere
{
    /** How long a share token lasts. */
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private ShareEverywhere()
    {
    }

    static void register(StandInServer server)
    {
        server.route("POST ShareEverywhere/GetShareToken", request -> shareToken(server, request));
        server.route("POST Now/GetCurrentContext", request -> nowContext(server, request));
    }

    /** The patient's current encounter; a patient not in one gets an answer without an encounter. */
    private static Response nowContext(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject encounters = server.state.getAsJsonObject("nowEncounters");
        String id = patient.get("id").getAsString();
        JsonObject response = new JsonObject();
        if (encounters != null && encounters.has(id))
        {
            response.add("Encounter", encounters.get(id));
        }
        return Response.json(response);
    }

    private static Response shareToken(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        String accessor = request.json().has("AccessorName") ? request.json().get("AccessorName").getAsString().trim() : "";
        if (accessor.isEmpty())
        {
            return Response.status(400);
        }
        String token = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiration = format.format(new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));

        JsonObject issued = new JsonObject();
        issued.addProperty("patient", patient.get("id").getAsString());
        issued.addProperty("accessor", accessor);
        issued.addProperty("token", token);
        issued.addProperty("expiration", expiration);
        if (!server.state.has("shareTokens"))
        {
            server.state.add("shareTokens", new JsonArray());
        }
        server.state.getAsJsonArray("shareTokens").add(issued);

        JsonObject response = new JsonObject();
        response.addProperty("Token", token);
        response.addProperty("Expiration", expiration);
        return Response.json(response);
    }
}
