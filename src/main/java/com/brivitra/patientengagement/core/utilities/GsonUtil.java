package com.brivitra.patientengagement.core.utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the one Gson instance used to write requests and read responses of the component web
 * services.
 */
public final class GsonUtil {

    /**
     * Dates are written with their offset ("+hhmm"). Read, in this order: with an offset ("Z",
     * "+hhmm" or "+hh:mm"), then without one (a server local time, read in the device's zone),
     * then a date alone.
     */
    private static final String DATE_FORMAT_WITH_OFFSET = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String[] DATE_FORMATS_READ = {
            DATE_FORMAT_WITH_OFFSET,
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    private static Gson sGson;

    private GsonUtil() {
        // Prevent instantiation
    }

    /**
     * Returns the shared Gson, created on first use.
     */
    public static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateAdapter())
                    .create();
        }
        return sGson;
    }

    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(new SimpleDateFormat(DATE_FORMAT_WITH_OFFSET, Locale.US).format(src));
        }

        /**
         * A blank string gives null; a string in none of the formats fails the parse.
         */
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String text = json.getAsString();
            if (StringUtils.isNullOrWhiteSpace(text)) {
                return null;
            }
            // The offset is brought to the "+hhmm" form the pattern letter Z reads.
            text = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            for (String format : DATE_FORMATS_READ) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                dateFormat.setLenient(false);
                // The whole text must be read, not only a prefix of it.
                ParsePosition position = new ParsePosition(0);
                Date date = dateFormat.parse(text, position);
                if (date != null && position.getIndex() == text.length()) {
                    return date;
                }
            }
            throw new JsonSyntaxException("Unparseable date: " + text);
        }
    }
}
