package uk.co.lanbetro.core.modules.richcontent

import android.content.Context
import java.io.IOException
import trikita.log.Log
import uk.co.lanbetro.core.utils.AssetReader

/**
 * Puts the HTML of a template file from the app's assets into a page: at the end of the head
 * ("head"), at the start of the body ("top") or at the end of the body ("bottom").
 */
object HtmlInjector {
    private const val TAG = "HtmlInjector"

    fun inject(context: Context, file: String?, position: String?, html: String): String {
        if (file == null) {
            return html
        }
        val template = try {
            AssetReader.readFileAsString(context, file)
        } catch (e: IOException) {
            Log.e(TAG, "No template $file")
            return html
        }
        return when (position) {
            "head" -> insertBefore(html, "</head>", template)
            "top" -> {
                val bodyTag = Regex("<body[^>]*>").find(html) ?: return template + html
                html.substring(0, bodyTag.range.last + 1) + template + html.substring(bodyTag.range.last + 1)
            }
            else -> insertBefore(html, "</body>", template)
        }
    }

    private fun insertBefore(html: String, tag: String, insert: String): String {
        val index = html.lastIndexOf(tag)
        return if (index < 0) html + insert else html.substring(0, index) + insert + html.substring(index)
    }
}
