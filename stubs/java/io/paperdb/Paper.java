// Small working replacement for Paper (io.paperdb), the key-value store of the old local autofill,
// which is not served here. Each value is a JSON file (Gson) under the app's files directory, one
// folder per book, with the class names needed to read it back as the same types.
package io.paperdb;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class Paper {
    private static final String DEFAULT_BOOK = "io.paperdb";
    private static File root;

    /**
     * Must run before book(), normally in Application.onCreate.
     */
    public static void init(Context context) {
        root = new File(context.getApplicationContext().getFilesDir(), "paper");
    }

    public static Book book() {
        if (root == null)
            throw new IllegalStateException("Paper.init is not called");
        return new Book(new File(root, DEFAULT_BOOK));
    }

    /**
     * A folder of values, one file per key.
     */
    public static class Book {
        private static final Gson gson = new Gson();
        private final File dir;

        Book(File dir) {
            this.dir = dir;
        }

        /**
         * Saves value under key, replacing what was there. The file is written whole, then
         * renamed into place.
         */
        public <T> Book write(String key, T value) {
            JsonObject stored = typed(value);
            synchronized (Paper.class) {
                dir.mkdirs();
                File temp = new File(dir, key + ".tmp");
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                    gson.toJson(stored, writer);
                } catch (IOException e) {
                    throw new RuntimeException("Can't write " + key, e);
                }
                if (!temp.renameTo(new File(dir, key + ".json")))
                    throw new RuntimeException("Can't write " + key);
            }
            return this;
        }

        /**
         * The value saved under key, or defaultValue when there is none.
         */
        @SuppressWarnings("unchecked")
        public <T> T read(String key, T defaultValue) {
            File file = new File(dir, key + ".json");
            synchronized (Paper.class) {
                if (!file.exists())
                    return defaultValue;
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    return (T) untyped(JsonParser.parseReader(reader).getAsJsonObject());
                } catch (IOException | ReflectiveOperationException | RuntimeException e) {
                    throw new RuntimeException("Can't read " + key, e);
                }
            }
        }

        /**
         * {"type": class, "value": JSON}; a collection keeps the class of each element in
         * "elements", since the element type of a generic collection is lost at run time.
         */
        private static JsonObject typed(Object value) {
            JsonObject stored = new JsonObject();
            if (value == null) {
                stored.add("value", JsonNull.INSTANCE);
                return stored;
            }
            stored.addProperty("type", value.getClass().getName());
            if (value instanceof Collection) {
                JsonArray elements = new JsonArray();
                for (Object element : (Collection<?>) value)
                    elements.add(typed(element));
                stored.add("elements", elements);
            } else {
                stored.add("value", gson.toJsonTree(value));
            }
            return stored;
        }

        @SuppressWarnings("unchecked")
        private static Object untyped(JsonObject stored) throws ReflectiveOperationException {
            if (!stored.has("type"))
                return null;
            Class<?> type = Class.forName(stored.get("type").getAsString());
            if (stored.has("elements")) {
                Collection<Object> collection = (Collection<Object>) type.getDeclaredConstructor().newInstance();
                for (JsonElement element : stored.getAsJsonArray("elements"))
                    collection.add(untyped(element.getAsJsonObject()));
                return collection;
            }
            return gson.fromJson(stored.get("value"), type);
        }
    }
}
