/*
 * Converts objects to and from JSON through one shared Gson instance. That instance writes UUIDs
 * and java.time values as their string forms and Date as epoch milliseconds.
 */
package com.teltevio.commons.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.UUID;
import java.util.function.Function;

public class JSon {
    /**
     * Each adapter is wrapped with nullSafe, so a null value is written as JSON null and read back
     * as null without reaching the parser or getTime.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(UUID.class, stringAdapter(UUID::fromString).nullSafe())
            .registerTypeAdapter(LocalDate.class, stringAdapter(LocalDate::parse).nullSafe())
            .registerTypeAdapter(LocalDateTime.class, stringAdapter(LocalDateTime::parse).nullSafe())
            .registerTypeAdapter(LocalTime.class, stringAdapter(LocalTime::parse).nullSafe())
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    // Writes the epoch millisecond count, so no time zone or date format enters
                    // the JSON.
                    out.value(value.getTime());
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    return new Date(in.nextLong());
                }
            }.nullSafe())
            .serializeSpecialFloatingPointValues()
            .create();

    /**
     * Builds an adapter that writes toString and reads with the given parser. A value round-trips
     * only where toString produces text that the parser accepts, as it does for UUID and the
     * ISO-formatted java.time types.
     */
    private static <T> TypeAdapter<T> stringAdapter(Function<String, T> parser) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                out.value(value.toString());
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return parser.apply(in.nextString());
            }
        };
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
