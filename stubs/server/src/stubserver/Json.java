// A stand-in for the app's own server, written from the app's calls: reading request bodies and building JSON answers.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every body becomes one JsonObject, whatever its Content-Type says (the app labels form bodies
 * "application/json"): a body starting with "{" is JSON, a multipart body gives its text parts
 * as fields and its files apart, anything else is a form with PHP bracket keys, so
 * "inputs[0][value]=x" gives {"inputs":{"0":{"value":"x"}}} and "id[]=3&id[]=7" gives
 * {"id":["3","7"]}.
 */
final class Json {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern BRACKET = Pattern.compile("\\[([^\\]]*)\\]");

    /** A file part of a multipart body. */
    static final class FilePart {
        String filename, contentType;
        byte[] data;
    }

    private Json() {
    }

    /** An object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            if (keysAndValues[i + 1] != null)
                o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }

    /** A field as text: strings and numbers as they are, anything else (object, array, null) as null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static JsonObject parse(byte[] raw, String contentType, Map<String, FilePart> files) {
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/"))
            return multipart(raw, contentType, files);
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                return JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException notJson) {
                // falls through to form parsing
            }
        }
        return form(text);
    }

    static JsonObject form(String text) {
        JsonObject out = new JsonObject();
        if (text == null)
            return out;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            put(out, key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException badEscape) {
            return s;
        }
    }

    /** Puts a value under a PHP-style key such as a[b][c] or a[] (append to an array). */
    static void put(JsonObject root, String key, String value) {
        List<String> parts = new ArrayList<>();
        int b = key.indexOf('[');
        if (b <= 0) {
            parts.add(key);
        } else {
            parts.add(key.substring(0, b));
            Matcher m = BRACKET.matcher(key.substring(b));
            while (m.find())
                parts.add(m.group(1));
        }
        boolean append = parts.size() > 1 && parts.get(parts.size() - 1).isEmpty();
        if (append)
            parts.remove(parts.size() - 1);
        JsonObject node = root;
        for (int i = 0; i < parts.size() - 1; i++) {
            JsonElement child = node.get(parts.get(i));
            if (child == null || !child.isJsonObject()) {
                child = new JsonObject();
                node.add(parts.get(i), child);
            }
            node = child.getAsJsonObject();
        }
        String last = parts.get(parts.size() - 1);
        if (append) {
            JsonElement list = node.get(last);
            if (list == null || !list.isJsonArray()) {
                list = new JsonArray();
                node.add(last, list);
            }
            list.getAsJsonArray().add(value);
        } else {
            node.addProperty(last, value);
        }
    }

    /** The entries of an indexed group ({"0":{..},"1":{..}} from a form, or a JSON array), in index order. */
    static List<JsonObject> entries(JsonElement group) {
        List<JsonObject> out = new ArrayList<>();
        if (group instanceof JsonArray) {
            for (JsonElement e : group.getAsJsonArray())
                if (e.isJsonObject())
                    out.add(e.getAsJsonObject());
        } else if (group instanceof JsonObject) {
            Map<Integer, JsonObject> sorted = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : group.getAsJsonObject().entrySet())
                if (e.getValue().isJsonObject() && e.getKey().matches("\\d+"))
                    sorted.put(Integer.parseInt(e.getKey()), e.getValue().getAsJsonObject());
            out.addAll(sorted.values());
        }
        return out;
    }

    /** multipart/form-data: text parts become fields (bracket keys too), file parts go to files. */
    private static JsonObject multipart(byte[] raw, String contentType, Map<String, FilePart> files) {
        JsonObject out = new JsonObject();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find())
            return out;
        // ISO-8859-1 maps bytes to chars one to one, so file bytes survive the string handling.
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + bm.group(1)))) {
            if (part.startsWith("--") || part.isBlank())
                continue;
            if (part.startsWith("\r\n"))
                part = part.substring(2);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0)
                continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            Map<String, String> h = new LinkedHashMap<>();
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    h.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String disposition = h.getOrDefault("content-disposition", "");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(disposition);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition);
            if (!name.find())
                continue;
            byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
            if (filename.find()) {
                FilePart f = new FilePart();
                f.filename = filename.group(1);
                f.contentType = h.get("content-type");
                f.data = data;
                files.put(name.group(1), f);
            } else {
                put(out, name.group(1), new String(data, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** "a=1; b=2" (or ";"-joined without spaces) as a map. */
    static Map<String, String> cookies(List<String> headers) {
        Map<String, String> out = new LinkedHashMap<>();
        if (headers != null)
            for (String header : headers)
                for (String c : header.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0)
                        out.putIfAbsent(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
        return out;
    }
}
