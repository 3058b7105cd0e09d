/*
 * Serves a noticeboard at once from local JSON and refreshes it from a server in the background.
 * loadNoticeboard returns the parsed cache file, or the bundled asset when none exists, and starts
 * tryUpdate, whose completion later carries the result. Authorization goes through
 * RemoteBundleDownloader directly or, when the API version setting is "2", through a Downloader
 * request answered in onDownloadsCompleted, which sets the bundle downloader's token.
 * downloadLatest then fetches JSON only when the server's date is newer than the cache file's.
 */
package uk.co.lanbetro.core.modules.noticeboard

import android.content.Context
import com.android.volley.VolleyError
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.Date
import uk.co.lanbetro.core.cms.AuthResult
import uk.co.lanbetro.core.cms.RemoteBundleDownloader
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.AssetReader
import uk.co.lanbetro.core.wordpress.Download
import uk.co.lanbetro.core.wordpress.Downloader
import uk.co.lanbetro.core.wordpress.OnDownloadsCompleteListener

class NoticeboardManager(context: Context, private val noticeboardURL: String) : OnDownloadsCompleteListener {
    /**
     * The application context is kept, so the manager holds no shorter-lived context such as an
     * Activity.
     */
    private val context: Context =  context.applicationContext

    private val bundledNoticeboardName = "noticeboard.json"
    private val theme = Theme.getInstance()

    private val bundleDownloader = RemoteBundleDownloader(theme.getString("modules.updater.instance"),
        theme.getString("modules.updater.key"), theme.getString("modules.updater.auth_url"),
        theme.getString("modules.updater.download_url"), "")

    /**
     * Holds the completion between the auth request and onDownloadsCompleted; only one is kept, so
     * a second tryUpdate before authorization finishes replaces the first.
     */
    private var storedCompletion: ((Noticeboard?, Boolean, VolleyError?) -> Unit)? = null

    // API version 2 authorizes through the Downloader instead of the bundle downloader
    private val downloader: Downloader? = if (theme.getString("modules.updater.api_version") == "2") Downloader(context, this) else null

    /**
     * The returned value is the state before any update; the completion later receives the
     * refreshed noticeboard, whether it was downloaded, and any network error.
     */
    fun loadNoticeboard(completion: (Noticeboard?, Boolean, VolleyError?) -> Unit): Noticeboard? {
        tryUpdate { noticeboard, updated, error -> completion(noticeboard, updated, error) }

        val file = cachedFile()
        return if (file.exists()) {
            NoticeboardLoader.load(file.readText())
        } else {
            NoticeboardLoader.load(bundledNoticeboardJson())
        }
    }

    /**
     * On the bundle downloader path, the completion runs only if authorize reports success.
     */
    private fun tryUpdate(completion: (Noticeboard?, Boolean, VolleyError?) -> Unit) {
        if (downloader == null) {
            bundleDownloader.authorize { ok, _, _ ->
                if (ok) {
                    downloadLatest(completion)
                }
            }
        } else {
            storedCompletion = completion

            // The body posts the updater key as JSON; onDownloadsCompleted finds this request
            // again by its auth URL.
            val download = Download(theme.getString("modules.updater.auth_url"), null, null, false, 1,
                "application/json; charset=utf-8", body=
            "{\"key\":\"${theme.getString("modules.updater.key")}\"}")
            downloader.addDownload(download)
            downloader.startDownloads()
        }
    }

    private fun downloadLatest(completion: (Noticeboard?, Boolean, VolleyError?) -> Unit) {
        // The modification time marks when the local copy was last written, so a freshly written
        // file counts as up to date.
        val date = fileLastUpdated(cachedFile())
        bundleDownloader.checkForWhenLastUpdated(noticeboardURL) { lastUpdated, _, _ ->
            if (lastUpdated != null) {
                // For example, a cache written after the server's date skips the download, while a
                // missing cache (null date) always downloads.
                if (date == null || date < lastUpdated) {
                    bundleDownloader.downloadGet(noticeboardURL) { json, _, err ->
                        if (json != null) {
                            val loaded: Noticeboard?
                            if (theme.getString("modules.updater.api_version") == "2") {
                                loaded = NoticeboardLoader.loadV2(json)
                            } else {
                                loaded = NoticeboardLoader.load(json)
                            }
                            // Unparseable JSON is not cached, yet the completion still reports
                            // true with a null noticeboard.
                            if (loaded != null) {
                                cachedFile().writeText(json.toString())
                            }
                            completion(loaded, true, null)
                        } else {
                            completion(null, false, err)
                        }
                    }
                } else {
                    // date is non-null here, so the cache file exists.
                    completion(NoticeboardLoader.load(cachedFile().readText()), false, null)
                }
            } else {
                // With no server date, the cache is used, or the bundled asset when there is none
                // (a null date).
                completion(NoticeboardLoader.load(if (date != null) cachedFile().readText() else bundledNoticeboardJson()), false, null)
            }
        }
    }

    private fun fileLastUpdated(file: File): Date? {
        if (file.exists()) {
            val lastModified = file.lastModified()
            return Date(lastModified)
        }
        return null
    }

    /**
     * Same name as the bundled asset but in app storage; once written, loadNoticeboard prefers it.
     */
    private fun cachedFile() = File(context.filesDir, "noticeboard.json")

    private fun bundledNoticeboardJson(): String {
        return AssetReader.readFileAsString(context, bundledNoticeboardName)
    }

    override fun onDownloadsCompleted(downloads: List<Download>) {
        val authDownload = downloads.firstOrNull() { it.success && it.url == theme.getString("modules.updater.auth_url")}
        if (authDownload != null) {
            val type: Type = object : TypeToken<AuthResult>() {}.type
            val result = authDownload.decode<AuthResult>(type, true)
            if (result != null) {
                bundleDownloader.token = result.token
                // Cleared before use so a later completed batch cannot run it again.
                val completion = storedCompletion
                storedCompletion = null
                if (completion != null) {
                    downloadLatest(completion)
                }
            }
        }
    }
}
