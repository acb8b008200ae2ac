/*
 * Stand-in for Realm Java's io.realm.Realm, whose native libraries cannot load on a desktop JVM.
 * A small working store: objects live in memory, are written as JSON (gson) to
 * files/default.realm at each commit, and are read back when init opens the store.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Gson GSON = new Gson();
    private static Realm defaultInstance;

    private final File file;
    final List<RealmObject> objects = new ArrayList<>();
    private final List<RealmChangeListener<Realm>> listeners = new ArrayList<>();

    private Realm(File file) {
        this.file = file;
        if (!file.exists()) {
            return;
        }
        try (Reader reader = new FileReader(file)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey());
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    adopt((RealmObject) GSON.fromJson(element, clazz));
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** Opens the default store from its file, as a starting app does. */
    public static void init(Context context) {
        defaultInstance = new Realm(new File(context.getFilesDir(), "default.realm"));
    }

    /**
     * Returns null before init in this stub, unlike Realm, which throws IllegalStateException.
     */
    public static Realm getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * This stub does nothing here and never checks for an open transaction, unlike Realm, which
     * throws on writes made outside one.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        JsonObject root = new JsonObject();
        for (RealmObject object : objects) {
            String name = object.getClass().getName();
            if (!root.has(name)) {
                root.add(name, new JsonArray());
            }
            root.getAsJsonArray(name).add(GSON.toJsonTree(object));
        }
        try (Writer writer = new FileWriter(file)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        for (RealmChangeListener<Realm> listener : new ArrayList<>(listeners)) {
            listener.onChange(this);
        }
    }

    /**
     * Returns the very object passed in, unlike Realm, which returns a managed copy.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        adopt(object);
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        for (RealmObject object : objects) {
            if (clazz.isInstance(object)) {
                object.realm = null;
            }
        }
        objects.removeIf(clazz::isInstance);
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        listeners.remove(listener);
    }

    private void adopt(RealmObject object) {
        object.realm = this;
        objects.add(object);
    }
}
