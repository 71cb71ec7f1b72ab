/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database), which
 * is not served here. It is NOT that library: a path into the local tree kept by the stand-in
 * FirebaseDatabase, with only the members the app calls.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** A "/" in the path string goes one level deeper per segment. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        // No key check in this stub, whereas Firebase throws on keys holding characters such as .
        // # $ [ ].
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    public void setValue(Object value) {
        database.set(path, value);
    }
}
