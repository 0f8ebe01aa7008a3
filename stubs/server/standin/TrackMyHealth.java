package standin;

import static standin.StandInServer.str;
import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * Track my health: the patient's flowsheets with their rows, the readings of a flowsheet, and the
 * saving of readings the patient enters. The seed's flowsheets.&lt;patient id&gt; holds each
 * patient's flowsheets; a seeded reading is taken "daysAgo" days before the server starts, at
 * "time". A reading holds a "value" (numeric rows), a "text" (text rows) or an "option" (the id
 * of a list row's choice); it is abnormal when its value is outside the row's warning range.
 */
final class TrackMyHealth
{
    /** How the services write a date and time. */
    private static final DateTimeFormatter SERVER_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static final int NUMERIC = 1;
    private static final int LIST = 3;

    private TrackMyHealth()
    {
    }

    static void register(StandInServer server)
    {
        JsonObject all = server.state.getAsJsonObject("flowsheets");
        for (Map.Entry<String, JsonElement> patient : all.entrySet())
        {
            for (JsonElement flowsheet : patient.getValue().getAsJsonArray())
            {
                for (JsonElement element : flowsheet.getAsJsonObject().getAsJsonArray("readings"))
                {
                    JsonObject reading = element.getAsJsonObject();
                    if (reading.has("daysAgo"))
                    {
                        LocalDateTime taken = LocalDate.now().minusDays(reading.remove("daysAgo").getAsInt())
                                .atTime(LocalTime.parse(reading.remove("time").getAsString()));
                        reading.addProperty("instantTaken", SERVER_FORMAT.format(taken));
                    }
                }
            }
        }
        server.route("GET flowsheets", request -> flowsheets(server, request));
        server.route("GET flowsheets/readings", request -> readings(server, request));
        server.route("POST flowsheets/readings/save", request -> save(server, request));
    }

    private static JsonArray flowsheetsOf(StandInServer server, JsonObject patient)
    {
        JsonArray flowsheets = server.state.getAsJsonObject("flowsheets").getAsJsonArray(patient.get("id").getAsString());
        return flowsheets == null ? new JsonArray() : flowsheets;
    }

    private static JsonObject byId(JsonArray array, String key, String id)
    {
        for (JsonElement element : array)
        {
            if (element.getAsJsonObject().get(key).getAsString().equals(id))
            {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    //region Flowsheets

    private static Response flowsheets(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        StringBuilder flowsheets = new StringBuilder();
        for (JsonElement element : flowsheetsOf(server, patient))
        {
            JsonObject flowsheet = element.getAsJsonObject();
            StringBuilder rows = new StringBuilder();
            for (JsonElement row : flowsheet.getAsJsonArray("rows"))
            {
                rows.append(row(row.getAsJsonObject()));
            }
            flowsheets.append(parent("Flowsheet",
                    el("EpisodeID", str(flowsheet, "episodeId")),
                    el("Name", str(flowsheet, "name")),
                    el("IsDayEntry", flowsheet.get("dayEntry").getAsBoolean()),
                    parent("Rows", rows.toString())));
        }
        return Response.xml(root("GetFlowsheetsResponse", 2014, parent("Flowsheets", flowsheets.toString())));
    }

    private static String row(JsonObject row)
    {
        StringBuilder options = new StringBuilder();
        if (row.has("customList"))
        {
            for (JsonElement option : row.getAsJsonArray("customList"))
            {
                options.append(parent("CustomListOption", el("ID", str(option.getAsJsonObject(), "id")), el("Value", str(option.getAsJsonObject(), "value"))));
            }
        }
        return parent("FlowsheetRow",
                el("ID", str(row, "id")),
                el("Name", str(row, "name")),
                el("Unit", str(row, "unit")),
                el("Instructions", str(row, "instructions")),
                el("ValueType", str(row, "valueType")),
                el("DataType", str(row, "dataType")),
                el("Decimals", str(row, "decimals")),
                el("MinValue", str(row, "min")),
                el("MaxValue", str(row, "max")),
                el("WarningMinValue", str(row, "warningMin")),
                el("WarningMaxValue", str(row, "warningMax")),
                strings("GraphTypes", row),
                strings("AccumulationPeriods", row),
                parent("CustomList", options.toString()));
    }

    /** A list of strings of the row, under the element of the same name (graphTypes → GraphTypes). */
    private static String strings(String element, JsonObject row)
    {
        String key = Character.toLowerCase(element.charAt(0)) + element.substring(1);
        StringBuilder items = new StringBuilder();
        if (row.has(key))
        {
            for (JsonElement item : row.getAsJsonArray(key))
            {
                items.append(el("string", item.getAsString()));
            }
        }
        return parent(element, items.toString());
    }

    //endregion

    //region Readings

    /** The readings of the flowsheet the path names. */
    private static Response readings(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject flowsheet = request.args.isEmpty() ? null : byId(flowsheetsOf(server, patient), "episodeId", request.args.get(0));
        if (flowsheet == null)
        {
            return Response.status(404);
        }
        StringBuilder readings = new StringBuilder();
        for (JsonElement element : flowsheet.getAsJsonArray("readings"))
        {
            readings.append(reading(flowsheet, element.getAsJsonObject()));
        }
        return Response.xml(root("GetFlowsheetReadingsResponse", 2014, parent("Readings", readings.toString())));
    }

    private static String reading(JsonObject flowsheet, JsonObject reading)
    {
        JsonObject row = byId(flowsheet.getAsJsonArray("rows"), "id", str(reading, "row"));
        int valueType = row.get("valueType").getAsInt();
        String value;
        if (valueType == NUMERIC)
        {
            value = el("NumericValue", str(reading, "value"));
        }
        else if (valueType == LIST)
        {
            JsonObject option = byId(row.getAsJsonArray("customList"), "id", str(reading, "option"));
            value = parent("CustomListValue", el("ID", str(option, "id")), el("Value", str(option, "value")));
        }
        else
        {
            value = el("StringValue", str(reading, "text"));
        }
        return parent("FlowsheetReading",
                el("RowID", str(reading, "row")),
                el("InstantTaken", str(reading, "instantTaken")),
                el("ValueType", valueType),
                el("DataType", str(row, "dataType")),
                value,
                el("IsAbnormal", valueType == NUMERIC && isAbnormal(row, reading.get("value").getAsDouble())),
                el("IsEditable", reading.get("editable").getAsBoolean()),
                el("Line", 1));
    }

    /** Outside the row's warning range; a value on a limit is normal. */
    static boolean isAbnormal(JsonObject row, double value)
    {
        return (row.has("warningMax") && value > row.get("warningMax").getAsDouble())
                || (row.has("warningMin") && value < row.get("warningMin").getAsDouble());
    }

    /**
     * Saves the readings of an entry: each names its row, when it was taken and its value, and
     * replaces the reading taken at its OriginalInstantTaken, if it has one. Nothing is saved when
     * any reading is refused: an unknown row or choice, a value that is not a number or is outside
     * the row's limits (400), a replaced reading that is gone (404) or may not be changed (403).
     */
    private static Response save(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        String episodeId = request.xml("EpisodeID");
        JsonObject flowsheet = episodeId == null ? null : byId(flowsheetsOf(server, patient), "episodeId", episodeId);
        if (flowsheet == null)
        {
            return Response.status(404);
        }
        JsonArray stored = flowsheet.getAsJsonArray("readings");
        List<JsonObject> saved = new ArrayList<>();
        List<JsonObject> replaced = new ArrayList<>();
        for (String entry : Xml.all(request.body, "FlowsheetReading"))
        {
            JsonObject row = byId(flowsheet.getAsJsonArray("rows"), "id", String.valueOf(Xml.first(entry, "RowID")));
            String taken = Xml.first(entry, "InstantTaken");
            if (row == null || taken == null || !isDate(taken))
            {
                return Response.status(400);
            }
            JsonObject reading = new JsonObject();
            reading.addProperty("row", str(row, "id"));
            reading.addProperty("instantTaken", taken);
            reading.addProperty("editable", true);
            int valueType = row.get("valueType").getAsInt();
            if (valueType == NUMERIC)
            {
                double value;
                try
                {
                    value = Double.parseDouble(String.valueOf(Xml.first(entry, "NumericValue")));
                }
                catch (NumberFormatException e)
                {
                    return Response.status(400);
                }
                if ((row.has("min") && value < row.get("min").getAsDouble()) || (row.has("max") && value > row.get("max").getAsDouble()))
                {
                    return Response.status(400);
                }
                reading.addProperty("value", value);
            }
            else if (valueType == LIST)
            {
                String option = Xml.first(entry, "ID");
                if (option == null || byId(row.getAsJsonArray("customList"), "id", option) == null)
                {
                    return Response.status(400);
                }
                reading.addProperty("option", option);
            }
            else
            {
                reading.addProperty("text", String.valueOf(Xml.first(entry, "StringValue")));
            }

            String original = Xml.first(entry, "OriginalInstantTaken");
            if (original != null)
            {
                JsonObject old = null;
                for (JsonElement element : stored)
                {
                    JsonObject candidate = element.getAsJsonObject();
                    if (str(candidate, "row").equals(str(row, "id")) && str(candidate, "instantTaken").equals(original))
                    {
                        old = candidate;
                    }
                }
                if (old == null)
                {
                    return Response.status(404);
                }
                if (!old.get("editable").getAsBoolean())
                {
                    return Response.status(403);
                }
                replaced.add(old);
            }
            saved.add(reading);
        }
        for (JsonObject old : replaced)
        {
            stored.remove(old);
        }
        for (JsonObject reading : saved)
        {
            stored.add(reading);
        }
        return Response.xml(root("SaveFlowsheetReadingsResponse", 2014, el("Success", true)));
    }

    private static boolean isDate(String text)
    {
        try
        {
            LocalDateTime.parse(text, SERVER_FORMAT);
            return true;
        }
        catch (DateTimeParseException e)
        {
            return false;
        }
    }

    //endregion
}
