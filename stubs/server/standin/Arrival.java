package standin;

import static standin.StandInServer.str;
import static standin.Xml.el;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZonedDateTime;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * Arrival by location: the app, having seen the patient's device enter the fence of a visit's
 * department, checks the patient in. The visit records the arrival (its arrival status then keeps
 * the app from watching it again), and the answer tells the patient what to do next, as the
 * department has it in seed/arrival.json. That file also holds visits to arrive at (Frank's).
 */
final class Arrival
{
    /** How long before the start a patient may check in; until the visit's end after it. */
    static final int OPENS_MINUTES_BEFORE = 60;
    /** The next steps the app reads. */
    static final int ERROR = -1;
    static final int FRONT_DESK = 0;
    static final int SIT_DOWN = 1;
    static final int OTHER = 2;
    /** Arrival statuses of a visit. */
    static final int SIGNED_IN = 1;
    /** E-check-in statuses of a visit. */
    private static final int ECHECKIN_NOT_STARTED = 3;
    private static final int ECHECKIN_IN_PROGRESS = 4;
    private static final int ECHECKIN_COMPLETED = 5;

    private Arrival()
    {
    }

    static void register(StandInServer server)
    {
        server.route("POST Visits/CheckInAppointment", request -> checkIn(server, request));
        addVisits(server);
    }

    /**
     * Joins the seed's arrival visits to the patients' visits. One "inMinutes" from the server's
     * start is fixed then as a day and wall time, so that a visit is soon enough to arrive at.
     */
    private static void addVisits(StandInServer server)
    {
        JsonObject all = server.state.getAsJsonObject("appointments");
        JsonObject seed = server.state.getAsJsonObject("arrivalVisits");
        for (String patient : seed.keySet())
        {
            if (!all.has(patient))
            {
                all.add(patient, new JsonArray());
            }
            for (JsonElement element : seed.getAsJsonArray(patient))
            {
                JsonObject visit = element.getAsJsonObject().deepCopy();
                if (visit.has("inMinutes"))
                {
                    Appointments.startIn(server, visit, visit.remove("inMinutes").getAsInt());
                }
                all.getAsJsonArray(patient).add(visit);
            }
        }
    }

    /**
     * CheckInAppointmentRequest{CSN, PatientIndex}: the index is in the body, not the path. A visit
     * that is not the patient's, is not open for arrival or has had its arrival gets the error step.
     */
    private static Response checkIn(StandInServer server, Request request)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        try
        {
            request.patientIndex = Integer.parseInt(request.xml("PatientIndex"));
        }
        catch (NumberFormatException | NullPointerException e)
        {
            return Response.status(400);
        }
        JsonObject patient = server.patient(request);
        JsonObject visit = patient == null ? null : visit(server, patient, request.xml("CSN"));
        if (visit == null || !isOpen(server, visit) || num(visit, "arrivalStatus", 0) != 0)
        {
            return answer(request, ERROR, null, false);
        }
        visit.addProperty("arrivalStatus", SIGNED_IN);
        visit.addProperty("arrivedAt", Instant.now().toString());

        JsonObject provider = server.state.getAsJsonObject("apptProviders").getAsJsonObject(str(visit, "provider"));
        JsonObject department = server.state.getAsJsonObject("arrivalDepartments").getAsJsonObject(str(provider, "department"));
        int echeckin = num(visit, "echeckin", 1);
        int departmentStep = department == null ? FRONT_DESK : stepNamed(str(department, "nextStep"));
        // With e-check-in done, the front desk has what it needs already.
        int step = echeckin == ECHECKIN_COMPLETED ? SIT_DOWN : departmentStep;
        boolean promptForECheckIn = step != SIT_DOWN && (echeckin == ECHECKIN_NOT_STARTED || echeckin == ECHECKIN_IN_PROGRESS);
        return answer(request, step, step == departmentStep ? str(department, "instructions") : null, promptForECheckIn);
    }

    private static Response answer(Request request, int step, String instructions, boolean promptForECheckIn)
    {
        return Response.xml(root("CheckInAppointmentResponse", request.year,
                el("PatientNextStep", step),
                instructions != null ? el("PatientNextStepInstructions", instructions) : "",
                el("PromptForECheckin", promptForECheckIn)));
    }

    private static int stepNamed(String name)
    {
        if ("SitDown".equals(name))
        {
            return SIT_DOWN;
        }
        return "Other".equals(name) ? OTHER : FRONT_DESK;
    }

    /** From OPENS_MINUTES_BEFORE the start until the visit's end. */
    private static boolean isOpen(StandInServer server, JsonObject visit)
    {
        ZonedDateTime start = Appointments.start(server, visit);
        Instant now = Instant.now();
        return now.isAfter(start.minusMinutes(OPENS_MINUTES_BEFORE).toInstant())
                && now.isBefore(start.plusMinutes(num(visit, "minutes", 30)).toInstant());
    }

    private static JsonObject visit(StandInServer server, JsonObject patient, String csn)
    {
        JsonArray visits = server.state.getAsJsonObject("appointments").getAsJsonArray(patient.get("id").getAsString());
        for (JsonElement visit : visits == null ? new JsonArray() : visits)
        {
            if (csn != null && csn.equals(str(visit.getAsJsonObject(), "csn")))
            {
                return visit.getAsJsonObject();
            }
        }
        return null;
    }

    private static int num(JsonObject object, String key, int otherwise)
    {
        return object.has(key) ? object.get(key).getAsInt() : otherwise;
    }
}
