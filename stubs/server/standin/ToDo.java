package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * The To Do component's JSON calls: the patient's tasks with their instances, appointments and
 * health reminders (the seed names their topics; Health keeps them); the changes to the list; task
 * statuses; reminder settings and group times.
 * The seed ("todo", by patient) gives days relative to the server's start and group numbers; they
 * become dates and groups once, at the start. An appointment (with its provider in Appointments) is
 * dated as Appointments dates its visits.
 */
final class ToDo
{
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private ToDo()
    {
    }

    static void register(StandInServer server)
    {
        settle(server.state.getAsJsonObject("todo"));
        server.route("POST gettodos", request -> getToDos(server, request));
        server.route("POST gettodochanges", request -> getChanges(server, request));
        server.route("POST puttaskstatus", request -> putTaskStatus(server, request));
        server.route("POST puttaskinstances", request -> putTaskInstances(server, request));
        server.route("POST logtaskinstances", request -> logTaskInstances(server, request));
        server.route("POST putviewedtodochange", request -> putViewedChange(server, request));
        server.route("POST getnotificationsettings", request -> getSettings(server, request));
        server.route("POST putnotificationsettings", request -> putSettings(server, request));
        server.route("GET getpersonalizedgroups", request -> getGroups(server, request));
        server.route("POST putpersonalizedtime", request -> putGroupTime(server, request));
    }

    /** Turns the seed's relative days into dates and instants. */
    private static void settle(JsonObject todo)
    {
        LocalDate today = LocalDate.now();
        for (String patient : todo.keySet())
        {
            JsonObject record = todo.getAsJsonObject(patient);
            for (JsonElement task : record.getAsJsonArray("tasks"))
            {
                for (JsonElement instance : task.getAsJsonObject().getAsJsonArray("instances"))
                {
                    JsonObject i = instance.getAsJsonObject();
                    String due = at(today, i.get("day").getAsInt(), i.get("time").getAsString());
                    i.addProperty("DueTime", due);
                    i.addProperty("TaskInstant", due);
                }
            }
            for (JsonElement change : record.getAsJsonArray("changes"))
            {
                JsonObject c = change.getAsJsonObject();
                c.addProperty("ChangeInstant", at(today, c.get("day").getAsInt(), "10:00"));
            }
        }
    }

    private static String at(LocalDate today, int days, String time)
    {
        return LocalDateTime.of(today.plusDays(days), LocalTime.parse(time)).format(SERVER_TIME);
    }

    /** The requesting patient's To Do record, or null without a valid ticket or patient. */
    private static JsonObject record(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        return patient == null ? null : server.state.getAsJsonObject("todo").getAsJsonObject(patient.get("id").getAsString());
    }

    private static Response refused(Request request)
    {
        return Response.status(request.user == null ? 401 : 400);
    }

    //region Tasks

    private static Response getToDos(StandInServer server, Request request)
    {
        JsonObject record = record(server, request);
        if (record == null)
        {
            return refused(request);
        }
        JsonArray types = request.json().has("ToDoEventTypes") ? request.json().getAsJsonArray("ToDoEventTypes") : new JsonArray();
        JsonObject response = new JsonObject();
        JsonArray appointments = types.contains(new JsonPrimitive("0")) ? record.getAsJsonArray("appointments") : new JsonArray();
        for (JsonElement appointment : appointments)
        {
            // Dated as Appointments dates the visit: its day and wall time in its clinic's zone.
            JsonObject a = appointment.getAsJsonObject();
            a.addProperty("DateTime", Appointments.start(server, a).toLocalDateTime().format(SERVER_TIME));
        }
        response.add("Appointments", appointments);
        JsonArray advisories = new JsonArray();
        if (types.contains(new JsonPrimitive("1")))
        {
            // The patient's health reminders of these topics, as Health Reminders keeps them.
            for (JsonElement topicId : record.getAsJsonArray("healthAdvisories"))
            {
                advisories.add(Health.advisory(server, request, topicId.getAsString()));
            }
        }
        response.add("HealthAdvisories", advisories);
        JsonArray tasks = new JsonArray();
        if (types.contains(new JsonPrimitive("3")))
        {
            for (JsonElement task : record.getAsJsonArray("tasks"))
            {
                tasks.add(task(record, task.getAsJsonObject()));
            }
        }
        response.add("Tasks", tasks);
        response.addProperty("IsNotifOn", !record.has("notificationsOn") || record.get("notificationsOn").getAsBoolean());
        return Response.json(response);
    }

    /** A task as the app reads it: its instances with their statuses and reminder groups. */
    private static JsonObject task(JsonObject record, JsonObject task)
    {
        JsonObject out = task.deepCopy();
        out.remove("instances");
        JsonArray instances = new JsonArray();
        for (JsonElement instance : task.getAsJsonArray("instances"))
        {
            JsonObject i = instance.getAsJsonObject();
            JsonObject status = new JsonObject();
            status.addProperty("Value", i.get("status").getAsInt());
            JsonObject shown = new JsonObject();
            shown.addProperty("TaskInstant", i.get("TaskInstant").getAsString());
            shown.addProperty("DueTime", i.get("DueTime").getAsString());
            shown.addProperty("IsActionable", true);
            shown.add("TaskStatus", status);
            if (i.has("group"))
            {
                shown.addProperty("GroupID", i.get("group").getAsString());
            }
            if (i.has("bucket"))
            {
                JsonObject group = group(record, i.get("bucket").getAsInt());
                shown.add("Bucket", group);
            }
            instances.add(shown);
        }
        out.add("TaskInstances", instances);
        return out;
    }

    private static JsonObject findTask(JsonObject record, String taskId)
    {
        for (JsonElement task : record.getAsJsonArray("tasks"))
        {
            if (task.getAsJsonObject().get("TaskID").getAsString().equals(taskId))
            {
                return task.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject findInstance(JsonObject record, String taskId, String instant)
    {
        JsonObject task = taskId == null ? null : findTask(record, taskId);
        if (task == null || instant == null)
        {
            return null;
        }
        for (JsonElement instance : task.getAsJsonArray("instances"))
        {
            if (instance.getAsJsonObject().get("TaskInstant").getAsString().equals(instant))
            {
                return instance.getAsJsonObject();
            }
        }
        return null;
    }

    /** Sets an instance's status: 0 to do, 1 done, 5 skipped; false for an unknown instance or status. */
    private static boolean setStatus(JsonObject record, JsonObject item)
    {
        String taskId = item.has("TaskID") ? item.get("TaskID").getAsString() : null;
        String instant = item.has("TaskInstant") ? item.get("TaskInstant").getAsString() : null;
        JsonObject instance = findInstance(record, taskId, instant);
        int status = item.has("Status") ? item.get("Status").getAsInt() : -1;
        if (instance == null || (status != 0 && status != 1 && status != 5))
        {
            return false;
        }
        instance.addProperty("status", status);
        int educationStatus = item.has("EducationPointStatus") ? item.get("EducationPointStatus").getAsInt() : 0;
        JsonObject task = findTask(record, taskId);
        if (educationStatus != 0 && task.has("EducationPoint"))
        {
            task.getAsJsonObject("EducationPoint").addProperty("EducationPointStatus", educationStatus);
        }
        return true;
    }

    private static Response putTaskStatus(StandInServer server, Request request)
    {
        JsonObject record = record(server, request);
        if (record == null)
        {
            return refused(request);
        }
        JsonObject response = new JsonObject();
        response.addProperty("Success", setStatus(record, request.json()));
        return Response.json(response);
    }

    /** Saves each instance's status; each comes back with its success and its status as kept. */
    private static Response putTaskInstances(StandInServer server, Request request)
    {
        JsonObject record = record(server, request);
        if (record == null)
        {
            return refused(request);
        }
        JsonArray saved = new JsonArray();
        JsonArray items = request.json().has("TaskInstances") ? request.json().getAsJsonArray("TaskInstances") : new JsonArray();
        for (JsonElement element : items)
        {
            JsonObject item = element.getAsJsonObject();
            JsonObject out = item.deepCopy();
            out.addProperty("Success", setStatus(record, item));
            JsonObject instance = findInstance(record, item.has("TaskID") ? item.get("TaskID").getAsString() : null,
                    item.has("TaskInstant") ? item.get("TaskInstant").getAsString() : null);
            if (instance != null)
            {
                out.addProperty("Status", instance.get("status").getAsInt());
            }
            saved.add(out);
        }
        JsonObject response = new JsonObject();
        response.add("TaskInstances", saved);
        return Response.json(response);
    }

    /** Notes which instances the patient has seen. */
    private static Response logTaskInstances(StandInServer server, Request request)
    {
        JsonObject record = record(server, request);
        if (record == null)
        {
            return refused(request);
        }
        JsonArray items = request.json().has("TaskInstances") ? request.json().getAsJsonArray("TaskInstances") : new JsonArray();
        for (JsonElement element : items)
        {
            JsonObject item = element.getAsJsonObject();
            JsonObject instance = findInstance(record, item.has("TaskID") ? item.get("TaskID").getAsString() : null,
                    item.has("TaskInstant") ? item.get("TaskInstant").getAsString() : null);
            if (instance != null)
            {
                instance.addProperty("viewed", true);
            }
        }
        return Response.json(new JsonObject());
    }

    //endregion

    //region Changes

    /** The newest changes of the last months, as many as asked for, newest first. */
    private static Response getChanges(StandInServer server, Request request)
    {
        JsonObject record = record(server, request);
        if (record == null)
        {
            return refused(request);
        }
        JsonObject body = request.json();
        int count = body.has("ChangeCount") ? body.get("ChangeCount").getAsInt() : 5;
        int months = body.has("TimeRange") ? body.get("TimeRange").getAsInt() : 6;
        String since = LocalDate.now().minusMonths(months).atStartOfDay().format(SERVER_TIME);
        List<JsonObject> changes = new ArrayList<>();
        for (JsonElement change : record.getAsJsonArray("changes"))
        {
            if (change.getAsJsonObject().get("ChangeInstant").getAsString().compareTo(since) >= 0)
            {
                changes.add(change.getAsJsonObject());
            }
        }
        changes.sort((a, b) -> b.get("ChangeInstant").getAsString().compareTo(a.get("ChangeInstant").getAsString()));
        JsonArray out = new JsonArray();
        for (JsonObject change : changes.subList(0, Math.min(count, changes.size())))
        {
            JsonObject shown = change.deepCopy();
            shown.remove("day");
            for (JsonElement action : shown.getAsJsonArray("Actions"))
            {
                JsonObject a = action.getAsJsonObject();
                if (a.has("tasks"))
                {
                    JsonArray added = new JsonArray();
                    for (JsonElement taskId : a.remove("tasks").getAsJsonArray())
                    {
                        JsonObject task = findTask(record, taskId.getAsString());
                        if (task != null)
                        {
                            added.add(task(record, task));
                        }
                    }
                    a.add("TasksAdded", added);
                }
            }
            out.add(shown);
        }
        JsonObject response = new JsonObject();
        response.add("Changes", out);
        return Response.json(response);
    }

    private static Response putViewedChange(StandInServer server, Request request)
    {
        JsonObject record = record(server, request);
        if (record == null)
        {
            return refused(request);
        }
        JsonObject body = request.json();
        boolean found = false;
        for (JsonElement change : record.getAsJsonArray("changes"))
        {
            JsonObject c = change.getAsJsonObject();
            if (body.has("ChangeID") && body.has("ChangeDAT") && c.get("ChangeID").getAsString().equals(body.get("ChangeID").getAsString())
                    && c.get("ChangeDAT").getAsString().equals(body.get("ChangeDAT").getAsString()))
            {
                c.addProperty("IsViewed", true);
                found = true;
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("Success", found);
        return Response.json(response);
    }

    //endregion

    //region Reminders

    private static Response getSettings(StandInServer server, Request request)
    {
        JsonObject record = record(server, request);
        return record == null ? refused(request) : Response.json(record.getAsJsonObject("settings"));
    }

    /** Keeps the reminder settings; the digest time is seconds after midnight UTC. */
    private static Response putSettings(StandInServer server, Request request)
    {
        JsonObject record = record(server, request);
        if (record == null)
        {
            return refused(request);
        }
        JsonObject body = request.json();
        int seconds;
        try
        {
            seconds = Integer.parseInt(body.get("DailyDigestTimeUTC").getAsString());
        }
        catch (RuntimeException e)
        {
            return Response.status(400);
        }
        if (!body.has("ReceiveTaskReminders") || !body.has("UseDailyDigest") || seconds < 0 || seconds >= 24 * 3600)
        {
            return Response.status(400);
        }
        JsonObject settings = record.getAsJsonObject("settings");
        settings.addProperty("ReceiveTaskReminders", body.get("ReceiveTaskReminders").getAsBoolean());
        settings.addProperty("UseDailyDigest", body.get("UseDailyDigest").getAsBoolean());
        settings.addProperty("DailyDigestTimeUTC", String.valueOf(seconds));
        return Response.json(new JsonObject());
    }

    /** A reminder group with the patient's own time, if they set one. */
    private static JsonObject group(JsonObject record, int number)
    {
        for (JsonElement group : record.getAsJsonArray("groups"))
        {
            if (group.getAsJsonObject().get("Number").getAsInt() == number)
            {
                return group.getAsJsonObject();
            }
        }
        JsonObject none = new JsonObject();
        none.addProperty("Number", number);
        return none;
    }

    private static Response getGroups(StandInServer server, Request request)
    {
        JsonObject record = record(server, request);
        if (record == null)
        {
            return refused(request);
        }
        JsonObject response = new JsonObject();
        response.add("PersonalizedGroups", record.getAsJsonArray("groups"));
        return Response.json(response);
    }

    private static Response putGroupTime(StandInServer server, Request request)
    {
        JsonObject record = record(server, request);
        if (record == null)
        {
            return refused(request);
        }
        JsonObject body = request.json();
        int number;
        int seconds;
        try
        {
            number = Integer.parseInt(body.get("GroupID").getAsString());
            seconds = Integer.parseInt(body.get("PersonalizedTimeInSeconds").getAsString());
        }
        catch (RuntimeException e)
        {
            return Response.status(400);
        }
        JsonObject group = group(record, number);
        if (!record.getAsJsonArray("groups").contains(group) || seconds < 0 || seconds >= 24 * 3600)
        {
            return Response.status(400);
        }
        group.addProperty("PersonalizedTime", seconds);
        return Response.json(new JsonObject());
    }

    //endregion
}
