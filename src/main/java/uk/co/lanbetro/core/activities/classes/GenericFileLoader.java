package uk.co.lanbetro.core.activities.classes;

import java.io.File;
import java.io.IOException;

/**
 * Reads a text file, giving null when it cannot be read.
 */
public class GenericFileLoader {

    public static String load(String dirPath, String fileName) {
        try {
            return SDMetaLoader.readFile(new File(dirPath, fileName));
        } catch (IOException e) {
            return null;
        }
    }
}
