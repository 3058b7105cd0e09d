/*
 * Runs a CMS bundle update as a chain of downloads, each started from the completion callback of
 * the one before. The auth request posts the app key and yields a token. The data request, and a
 * translations request when a translations URL is set, carry that token. onDownloadsCompleted
 * routes each finished batch by its URL and flags: it either starts the next step or hands JSON to
 * NewApiBundleCreator, and reports to the listener as a check result, progress, completion or
 * failure. Last-updated times are kept per URL in SharedPreferences, so later runs can test
 * whether the data changed.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.reflect.TypeToken

import java.util.Date

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.wordpress.Download
import uk.co.lanbetro.core.wordpress.Downloader
import uk.co.lanbetro.core.wordpress.OnDownloadsCompleteListener

/**
 * Orchestrates bundle updates using the new API.
 *
 * Flow: Authorize → Download data → (Download translations) → Create bundles
 */
class NewApiBundleUpdater(
    context: Context,
    private val headOnly: Boolean,
    private val appKey: String,
    private val authUrlString: String,
    private val dataUrlString: String,
    private val translationsUrlString: String?,
    private val listener: BundleUpdaterListener,
) : OnDownloadsCompleteListener {

    /**
     * Keeps the application context rather than whatever Context was passed in, since it is used
     * later by downloads and preferences.
     */
    private val context = context.applicationContext
    /**
     * Read once here, so translated bundles use the language that was current when the updater was
     * built.
     */
    private val language: String = Localiser.getCurrentLanguage()
    /**
     * Refers to the Downloader for the step in progress; each step replaces it with a new one.
     */
    private var downloader: Downloader? = null
    /**
     * Null until the auth response is decoded; once set, downloadUpdates goes straight to the data
     * request.
     */
    private var token: String? = null
    /**
     * Holds the finished data download between the data step and the translations step, which
     * needs both contents.
     */
    private var localDataDownload: Download? = null
    private var localTranslationsDownload: Download? = null

    private val bundleCreator: NewApiBundleCreator
    /**
     * Read once at construction; when non-empty, an update counts as needed even if the data is
     * unchanged.
     */
    private val pendingDownloads = StreamingContentDownloader.pendingDownloads(context)

    /**
     * When true, the data request is not marked to test head first, so the completion handler
     * builds bundles instead of stopping at the unchanged check.
     */
    var forceUpdate = false

    init {
        // Throws if StorageManager returns no directory, because of the !!.
        val fileManager = BundleFileManager(context, StorageManager.getDir(context)!!.absolutePath)
        bundleCreator = NewApiBundleCreator(context, fileManager)
    }

    fun downloadUpdates() {
        if (token != null) {
            downloadData()
        } else {
            authorize()
        }
    }

    // region Pipeline steps

    private fun authorize() {
        // The auth request never uses head-only mode, whatever headOnly is set to.
        val tempDownloader = Downloader(context, this, false)
        tempDownloader.addDownload(
            Download(
                authUrlString,
                null,
                null,
                false,
                1,
                contentType = "application/json; charset=utf-8",
                body = """{"key":"$appKey"}""",
            ),
        )
        downloader = tempDownloader
        tempDownloader.startDownloads()
    }

    private fun downloadData() {
        val authToken = token
        if (authToken == null) {
            listener.updateFailed()
            return
        }

        val tempDownloader = Downloader(context, this, headOnly)
        // Head-first testing is asked for only when not forced and a time is stored for this URL;
        // the stored time is passed either way.
        val ifModifiedSince = if (forceUpdate) null else lastUpdated(dataUrlString)
        tempDownloader.addDownload(
            Download(
                dataUrlString,
                null,
                lastUpdated(dataUrlString),
                ifModifiedSince != null,
                authToken = authToken,
            ),
        )
        downloader = tempDownloader
        tempDownloader.startDownloads()
    }

    private fun downloadTranslations() {
        // Returns without notifying the listener when no translations URL is set; the completion
        // handler calls this only when one is set.
        val url = translationsUrlString ?: return
        val authToken = token
        if (authToken == null) {
            listener.updateFailed()
            return
        }

        val tempDownloader = Downloader(context, this, headOnly)
        tempDownloader.addDownload(
            Download(url, null, null, false, authToken = authToken),
        )
        downloader = tempDownloader
        tempDownloader.startDownloads()
    }

    // endregion

    // region Last-updated tracking

    private fun lastUpdated(url: String): Date? {
        // 0L is the default for a missing key and reads as no stored time, so a first run sends no
        // date.
        val stored = prefs().getLong(lastUpdatedKey(url), 0L)
        return if (stored == 0L) null else Date(stored)
    }

    private fun storeLastUpdated(url: String, date: Date) {
        prefs().edit().putLong(lastUpdatedKey(url), date.time).apply()
    }

    private fun prefs(): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The key includes the full URL, so each URL keeps its own time.
     */
    private fun lastUpdatedKey(url: String): String = "atcreativecms2.lastupdated_$url"

    // endregion

    // region OnDownloadsCompleteListener

    override fun onDownloadsCompleted(downloads: List<Download>) {
        // Only the first successful download is used; each step queues a single download.
        val successful = downloads.firstOrNull { it.success }
        if (successful == null) {
            listener.updateFailed()
            return
        }

        // Branches are checked in order, so auth is handled first and headOnly ends the chain
        // before any bundles are built.
        if (successful.url == authUrlString) {
            val authResult = successful.decode<AuthResult>(
                object : TypeToken<AuthResult>() {}.type,
            )
            if (authResult != null) {
                token = authResult.token
                // Re-enters downloadUpdates, which now finds the token and starts the data
                // request.
                downloadUpdates()
            } else {
                listener.updateFailed()
            }
        } else if (headOnly) {
            listener.updateCheckComplete(
                isUpdateNeeded = successful.updated || pendingDownloads.isNotEmpty(),
            )
        } else if (successful.testHeadFirst && !successful.updated) {
            listener.updateCheckComplete(isUpdateNeeded = pendingDownloads.isNotEmpty())
        } else if (translationsUrlString != null && successful.url == dataUrlString) {
            // Data complete, now fetch translations
            localDataDownload = successful
            downloadTranslations()
        } else if (translationsUrlString != null && successful.url == translationsUrlString) {
            val dataDownload = localDataDownload
            if (dataDownload == null) {
                listener.updateFailed()
                return
            }
            val dataContent = dataDownload.contents()
            if (dataContent == null) {
                listener.updateFailed()
                return
            }
            val translationsJson = successful.contents()
            if (translationsJson == null) {
                listener.updateFailed()
                return
            }
            bundleCreator.createTranslatedBundles(
                localisationJson = dataContent,
                translationJson = translationsJson,
                language = language,
                progress = { progress ->
                    if (progress != null) {
                        listener.progressUpdated(progress)
                    }
                },
                completion = { success, bundles ->
                    if (success) {
                        // The time is stored only on success, so after a failed build the next run
                        // still sends the older time.
                        localDataDownload?.lastUpdated?.let { lastUpdated ->
                            storeLastUpdated(localDataDownload!!.url, lastUpdated)
                        }
                        listener.updateCompleted(bundles, localDataDownload!!.lastUpdated)
                    } else {
                        listener.updateFailed()
                    }
                },
            )
        } else {
            // Reached by the data download when no translations URL is set.
            val contents = successful.contents()
            if (contents == null) {
                listener.updateFailed()
                return
            }
            bundleCreator.createBundles(
                json = contents,
                progress = { progress ->
                    if (progress != null) {
                        listener.progressUpdated(progress)
                    }
                },
                completion = { success, bundles ->
                    if (success) {
                        successful.lastUpdated?.let { lastUpdated ->
                            storeLastUpdated(successful.url, lastUpdated)
                        }
                        listener.updateCompleted(bundles, successful.lastUpdated)
                    } else {
                        listener.updateFailed()
                    }
                },
            )
        }
    }

    // endregion

    companion object {
        const val PREFS = "NewApiBundleUpdater"
    }
}
