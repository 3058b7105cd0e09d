/*
 * Describes one HTTP download and records its result: the request settings, the file that receives
 * the response bytes, and the success, updated and last-modified values that the downloader fills
 * in. The saved file is later read back as text or decoded from JSON.
 */
package uk.co.lanbetro.core.wordpress

import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import java.lang.reflect.Type
import java.nio.charset.Charset
import java.util.Date

class Download(val url: String, destination: File?, var lastUpdated: Date?, val testHeadFirst: Boolean, val method: Int = Request.Method.GET, val contentType: String? = null, val authToken: String? = null, val body: String? = null) {
    var success = false
    var updated = false
    /**
     * When no file is given, a new temporary file is created at construction.
     */
    val destination = destination ?: File.createTempFile("tmp", null)

    fun contents(delete: Boolean = true): String? {
        return try {
            val contents = destination.readText(Charset.defaultCharset())
            if (delete) {
                deleteFile()
            }
            return contents
        } catch (_: Exception) {
            null
        }
    }

    fun deleteFile() {
        destination.delete()
    }

    /**
     * Returns null when the file can't be read or its text isn't valid JSON.
     */
    inline fun <reified T: Any> decode(typeToken: Type, delete: Boolean = true): T? {
        val contents = contents(delete)
        if (contents != null) {
            val gson = Gson()
            try {
                return gson.fromJson<T>(contents, typeToken)
            } catch (_: JsonSyntaxException) {
                // Ignore
            }
        }

        return null
    }
}
