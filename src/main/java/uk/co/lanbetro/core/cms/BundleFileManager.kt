/*
 * Stores bundle files under one root folder: relative paths resolve against it, JSON is written as
 * text after any missing parent folders are made, and folders can be listed one level deep or
 * removed with everything in them.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * The bundle store on the device, rooted at basePath (the app's files folder when none is given).
 */
class BundleFileManager(context: Context, basePath: String?) : FileManager {
    private val root = File(basePath ?: context.filesDir.absolutePath)

    override fun writeToFile(json: JSONObject, relativePath: String) {
        val file = fileFromRelativePath(relativePath)
        file.parentFile?.mkdirs()
        file.writeText(json.toString())
    }

    override fun fileFromRelativePath(relativePath: String): File =
        if (File(relativePath).isAbsolute) File(relativePath) else File(root, relativePath)

    /**
     * File.list gives null for a missing path or a plain file, which becomes an empty list here.
     */
    override fun contentsOfPath(relativePath: String): List<String> =
        fileFromRelativePath(relativePath).list()?.map { "$relativePath/$it" } ?: emptyList()

    override fun deletePath(relativePath: String) {
        fileFromRelativePath(relativePath).deleteRecursively()
    }
}
