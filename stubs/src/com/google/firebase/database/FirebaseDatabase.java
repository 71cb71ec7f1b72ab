/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database), which
 * is not served here. It is NOT that library: a small local database that keeps one tree of values
 * by path and, after each write, saves the whole tree as JSON to the file named by the system
 * property "firebase.database.file" (kept in memory only when the property is unset). As in
 * Firebase, a null value (also one inside a map) leaves no node. A file that already exists is
 * read at start, so values written by earlier runs stay.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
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
import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final File file;
    private JsonObject root = new JsonObject();

    private FirebaseDatabase(File file) {
        this.file = file;
        if (file != null && file.isFile() && file.length() > 0) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                JsonElement saved = new JsonParser().parse(reader);
                if (saved.isJsonObject()) {
                    root = saved.getAsJsonObject();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    /**
     * Needs no FirebaseApp here, unlike Firebase, where getInstance throws if the default app was
     * never initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            String path = System.getProperty("firebase.database.file");
            instance = new FirebaseDatabase(path != null ? new File(path) : null);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** Replaces the node at the path with the value's Gson tree; a null value removes the node. */
    synchronized void set(List<String> path, Object value) {
        JsonElement tree = gson.toJsonTree(value);
        if (path.isEmpty()) {
            // A value that is not an object leaves an empty root here, whereas Firebase can hold a
            // plain value at the root.
            root = tree.isJsonObject() ? tree.getAsJsonObject() : new JsonObject();
        } else {
            JsonObject parent = root;
            for (String key : path.subList(0, path.size() - 1)) {
                JsonElement child = parent.get(key);
                if (child == null || !child.isJsonObject()) {
                    child = new JsonObject();
                    parent.add(key, child);
                }
                parent = child.getAsJsonObject();
            }
            String last = path.get(path.size() - 1);
            if (tree.isJsonNull()) {
                // Parents emptied by this removal stay behind as empty objects here, whereas
                // Firebase keeps no empty nodes, so there they vanish.
                parent.remove(last);
            } else {
                parent.add(last, tree);
            }
        }
        save();
    }

    private void save() {
        if (file == null) {
            return;
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            gson.toJson(root, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
