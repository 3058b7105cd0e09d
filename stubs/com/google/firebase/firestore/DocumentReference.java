// Stand-in for Cloud Firestore's DocumentReference (Firestore is a remote Google database): names a
// stored document and gives back its data.
package com.google.firebase.firestore;

import java.util.Map;

public final class DocumentReference {
    private final String id;
    private final String path;
    private final Map<String, Object> data;

    DocumentReference(String collection, String id, Map<String, Object> data) {
        this.id = id;
        this.path = collection + "/" + id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    /** The document as it was stored. */
    public Map<String, Object> getData() {
        return data;
    }
}
