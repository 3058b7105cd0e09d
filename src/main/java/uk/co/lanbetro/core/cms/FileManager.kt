package uk.co.lanbetro.core.cms

import java.io.File
import org.json.JSONObject

/**
 * Files of the bundle store, named by paths relative to its root such as
 * "PageBundles/page12/en/metadata.json".
 */
interface FileManager {
    fun writeToFile(json: JSONObject, relativePath: String)

    /**
     * An absolute path is taken as it is.
     */
    fun fileFromRelativePath(relativePath: String): File

    /**
     * The entries of a folder, each in the same relative form, e.g. "PageBundles/page12".
     */
    fun contentsOfPath(relativePath: String): List<String>

    fun deletePath(relativePath: String)
}
