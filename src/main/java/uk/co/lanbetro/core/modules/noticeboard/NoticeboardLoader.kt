package uk.co.lanbetro.core.modules.noticeboard

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import trikita.log.Log
import uk.co.lanbetro.core.localisation.Localiser

/**
 * Reads noticeboard JSON: {"data": [item, ...]}. An item has "type" ("event" or "news"),
 * "start" and optional "end" ("yyyy-MM-dd" or "yyyy-MM-dd'T'HH:mm:ss", device time zone),
 * "title", optional "summary", "image" and "url". In version 2, "title" and "summary" are lists
 * of {"translationId": language, "value": text}. Items that cannot be read are left out; null is
 * returned when the whole document cannot be read.
 */
object NoticeboardLoader {
    private const val TAG = "NoticeboardLoader"

    fun load(json: String): Noticeboard? {
        return try {
            load(JSONObject(json))
        } catch (e: JSONException) {
            Log.e(TAG, "Unreadable noticeboard: $e")
            null
        }
    }

    /**
     * A version 2 document (as cached after a version 2 download) is read as such.
     */
    fun load(json: JSONObject): Noticeboard? {
        val data = json.optJSONArray("data") ?: return null
        if (isV2(data)) {
            return loadV2(json)
        }
        return Noticeboard(objects(data).mapNotNull { item ->
            readItem(item) { type, start, end ->
                NoticeboardItem(type, start, end, item.getString("title"), optString(item, "summary"),
                        optString(item, "image"), optString(item, "url"))
            }
        })
    }

    fun loadV2(json: JSONObject): Noticeboard? {
        val data = json.optJSONArray("data") ?: return null
        val language = Localiser.getCurrentLanguage()
        return Noticeboard(objects(data).mapNotNull { item ->
            readItem(item) { type, start, end ->
                NoticeboardItemV2(type, start, end, translations(item.optJSONArray("title")),
                        translations(item.optJSONArray("summary")), optString(item, "image"), optString(item, "url"))
                        .item(language)
            }
        })
    }

    private fun isV2(data: JSONArray): Boolean =
        data.length() > 0 && data.optJSONObject(0)?.opt("title") is JSONArray

    private fun <T> readItem(item: JSONObject, build: (NoticeboardItemType, Date, Date?) -> T?): T? {
        return try {
            val type = if (item.getString("type").equals("news", ignoreCase = true)) NoticeboardItemType.NEWS else NoticeboardItemType.EVENT
            val start = date(item.getString("start")) ?: return null
            val end = optString(item, "end")?.let { date(it) }
            build(type, start, end)
        } catch (e: JSONException) {
            Log.e(TAG, "Skipping noticeboard item: $e")
            null
        }
    }

    private fun translations(array: JSONArray?): List<NoticeboardTranslation> =
        objects(array).map { NoticeboardTranslation(it.getString("translationId"), it.getString("value")) }

    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) listOf() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    private fun optString(item: JSONObject, key: String): String? =
        if (item.isNull(key)) null else item.optString(key).takeIf { it.isNotEmpty() }

    private fun date(text: String): Date? {
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")) {
            try {
                return SimpleDateFormat(pattern, Locale.US).parse(text)
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        return null
    }
}
