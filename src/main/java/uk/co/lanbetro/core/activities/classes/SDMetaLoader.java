/*
 * Reads a file whole as UTF-8 text. load and loadString apply this to metadata.json inside the
 * given folder, and load parses the result. A missing or unreadable file throws IOException, and
 * malformed JSON throws JSONException.
 */
package uk.co.lanbetro.core.activities.classes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the metadata.json of a bundle's language folder.
 */
public class SDMetaLoader {

    public static final String METADATA_FILE = "metadata.json";

    public static JSONObject load(String path) throws IOException, JSONException {
        return new JSONObject(loadString(path));
    }

    public static String loadString(String path) throws IOException {
        return readFile(new File(path, METADATA_FILE));
    }

    static String readFile(File file) throws IOException {
        // try-with-resources closes the stream even when a read throws.
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // The bytes are decoded only after all of them are read, so a multi-byte character
            // split across two buffers decodes correctly.
            return output.toString("UTF-8");
        }
    }
}
