/*
 * Gson deserializer for Date values. The library's local-ads JSON writes them as strings in the
 * fixed pattern, read as UTC. A string that doesn't match is rethrown as a JsonParseException, so
 * Gson's parse fails instead of leaving a null date.
 */
package com.dorrerex.ads;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the local-ads JSON's dates, written "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A new SimpleDateFormat on each call, because the class keeps parse state and can't be
        // shared between threads; Locale.US keeps the digits fixed whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
