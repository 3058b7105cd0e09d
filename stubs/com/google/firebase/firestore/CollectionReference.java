// Stand-in for Cloud Firestore's CollectionReference (Firestore is a remote Google database): add()
// stores a copy of the document in memory under a new id.
// Test hook: getDocuments() returns the documents added to this collection, oldest first.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CollectionReference {
    private final String path;
    private final List<DocumentReference> documents = new ArrayList<>();

    CollectionReference(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** Stores data (a map of field names to values) as a new document. */
    public Task<DocumentReference> add(Object data) {
        if (!(data instanceof Map)) {
            return Tasks.forException(new IllegalArgumentException("document data must be a map, not " + data));
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            copy.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        DocumentReference document = new DocumentReference(path, id, Collections.unmodifiableMap(copy));
        synchronized (documents) {
            documents.add(document);
        }
        return Tasks.forResult(document);
    }

    public List<DocumentReference> getDocuments() {
        synchronized (documents) {
            return new ArrayList<>(documents);
        }
    }
}
