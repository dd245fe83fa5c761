/*
 * Stand-in for org.json's JSONWriter, which Android's own org.json (the framework's) does not have and whose
 * served jar cannot work beside it (it calls JSONObject members Android lacks). redmine-java-api builds its
 * request bodies with it. Writes one JSON text to the given Writer: nested objects and arrays, keys, and
 * values (null, booleans, numbers, strings, maps, collections, JSONObject/JSONArray).
 */
package org.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public class JSONWriter {

    private final Writer writer;
    /** One letter per open level: 'o' an object awaiting a key, 'k' an object after a key, 'a' an array. */
    private final StringBuilder levels = new StringBuilder();
    private boolean comma;

    public JSONWriter(Writer writer) {
        this.writer = writer;
    }

    public JSONWriter object() throws JSONException {
        return open('o', "{");
    }

    public JSONWriter endObject() throws JSONException {
        return close('o', "}");
    }

    public JSONWriter array() throws JSONException {
        return open('a', "[");
    }

    public JSONWriter endArray() throws JSONException {
        return close('a', "]");
    }

    public JSONWriter key(String key) throws JSONException {
        if (key == null || level() != 'o') throw new JSONException("Misplaced key.");
        write((comma ? "," : "") + JSONObject.quote(key) + ":");
        levels.setCharAt(levels.length() - 1, 'k');
        return this;
    }

    public JSONWriter value(long value) throws JSONException {
        return value((Object) value);
    }

    public JSONWriter value(Object value) throws JSONException {
        beforeValue();
        write(text(value));
        afterValue();
        return this;
    }

    private JSONWriter open(char kind, String text) throws JSONException {
        beforeValue();
        write(text);
        levels.append(kind);
        comma = false;
        return this;
    }

    private JSONWriter close(char kind, String text) throws JSONException {
        if (level() != kind) throw new JSONException("Nesting error.");
        write(text);
        levels.setLength(levels.length() - 1);
        afterValue();
        return this;
    }

    private void beforeValue() throws JSONException {
        char level = level();
        if (level == 'o') throw new JSONException("Misplaced value.");
        if (level == 'a' && comma) write(",");
    }

    private void afterValue() {
        if (level() == 'k') levels.setCharAt(levels.length() - 1, 'o');
        comma = true;
    }

    private char level() {
        return levels.length() == 0 ? ' ' : levels.charAt(levels.length() - 1);
    }

    private static String text(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof Number) return JSONObject.numberToString((Number) value);
        if (value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) return value.toString();
        if (value instanceof Map) return new JSONObject((Map<?, ?>) value).toString();
        if (value instanceof Collection) return new JSONArray((Collection<?>) value).toString();
        return JSONObject.quote(value.toString());
    }

    private void write(String text) throws JSONException {
        try {
            writer.write(text);
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
    }
}
