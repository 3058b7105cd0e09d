package uk.co.lanbetro.core.modules.updater

import android.os.Handler
import android.os.Looper
import java.util.Date
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.cms.BundleCreator
import uk.co.lanbetro.core.cms.BundleUpdaterListener
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.NewApiBundleUpdater
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.cms.RemoteBundleDownloader
import uk.co.lanbetro.core.cms.StreamingContentDownloader
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.wordpress.OnWordPressUpdateCompletedListener
import uk.co.lanbetro.core.wordpress.WordPressUpdater

/**
 * Runs the CMS importer that the theme's updater settings select, in place of the content feed:
 * modules.updater.api_version "2" the CMS v2 update (data_url, with translations_url when the
 * data holds keys), "1" the CMS v1 import (download_url, after authorising with instance and key).
 * With modules.wordpress.urls the WordPress import and its thumbnails follow whichever importer ran.
 * Each ends on the updater screen as the content feed does: updateComplete, bundlesUpToDate or
 * bundleCreationFailed.
 */
class CmsUpdater(private val fragment: MagnusUpdaterFragment, private val fileManager: FileManager) :
        BundleUpdaterListener, BundleCreator.BundleCreatorListener,
        StreamingContentDownloader.StreamingContentDownloaderListener, OnWordPressUpdateCompletedListener {

    private val context = fragment.requireContext().applicationContext
    private val theme = Theme.getInstance()
    private var wordPressPending = theme.has("modules.wordpress.urls")

    /**
     * Starts the selected CMS importer; false when the theme selects the content feed.
     */
    fun start(skipUpdateCheck: Boolean): Boolean {
        when (theme.getString("modules.updater.api_version")) {
            "2" -> NewApiBundleUpdater(context, false, theme.getString("modules.updater.key"),
                    theme.getString("modules.updater.auth_url"), theme.getString("modules.updater.data_url"),
                    theme.getString("modules.updater.translations_url"), this)
                    .apply { forceUpdate = skipUpdateCheck }.downloadUpdates()
            "1" -> importV1()
            else -> return false
        }
        return true
    }

    /**
     * The v1 data is one object holding the arrays BundleCreator.parse takes, and optionally
     * "localisation": {language: {key: [body items]}}.
     */
    private fun importV1() {
        val downloader = RemoteBundleDownloader(theme.getString("modules.updater.instance"),
                theme.getString("modules.updater.key"), theme.getString("modules.updater.auth_url"),
                theme.getString("modules.updater.download_url"), "")
        downloader.authorize { authorised, error, _ ->
            if (!authorised) return@authorize fragment.bundleCreationFailed(error)
            downloader.simpleDownloadData { data, dataError, _ ->
                if (data == null) return@simpleDownloadData fragment.bundleCreationFailed(dataError)
                val language = Localiser.getCurrentLanguage()
                val localisation = data.optJSONObject("localisation")
                val creator = BundleCreator(context, fileManager, PreferencesBundleRegistry(context),
                        localisation?.optJSONObject(language), localisation?.optJSONObject("en"), language)
                creator.setListener(this)
                creator.parse(data.optJSONArray("places_trails"), data.optJSONArray("tags"),
                        data.optJSONObject("linkscreen"), data.optJSONArray("rewards"), data.optJSONArray("pages"),
                        data.optJSONArray("tours"), data.optJSONArray("treasurehunts"))
            }
        }
    }

    /**
     * Starts the WordPress import once, ending in updateComplete again; false when none is left.
     */
    fun runWordPress(): Boolean {
        if (!wordPressPending) return false
        wordPressPending = false
        WordPressUpdater(context, this, false).downloadUpdates()
        return true
    }

    private fun onUi(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    // BundleUpdaterListener (CMS v2): the assets of the written bundles are downloaded here.

    override fun updateFailed() = onUi { fragment.bundleCreationFailed("the content could not be updated") }

    override fun updateCheckComplete(isUpdateNeeded: Boolean) {
        if (isUpdateNeeded) {
            updateCompleted(StreamingContentDownloader.pendingDownloads(context), null)
        } else {
            onUi { fragment.bundlesUpToDate() }
        }
    }

    override fun progressUpdated(progress: String) = progress(progress)

    override fun updateCompleted(assets: List<DownloadableAsset>, lastUpdated: Date?) {
        StreamingContentDownloader(context, fileManager, this).downloadContent(assets)
    }

    // BundleCreatorListener (CMS v1), which downloads its assets itself

    override fun parsingFinished(success: Boolean, missingAssets: Boolean) = downloadsFinished(!missingAssets)

    override fun progress(messageMain: String?, messageProgress: String) = progress(messageProgress)

    // StreamingContentDownloaderListener

    // The CMS v1 and WordPress writers leave the bundle cache as it was, so it is cleared for the screens that follow.
    override fun downloadsFinished(success: Boolean) = onUi {
        LanbeTroBundleManager.clearCache()
        fragment.updateComplete(success, if (success) 0 else 1)
    }

    override fun progress(progress: String) = onUi { fragment.progressLabel.text = progress }

    // OnWordPressUpdateCompletedListener: BundleCreator queues the thumbnails only in the v1 import.

    override fun onWordPressUpdateCompleted(changed: Boolean) {
        updateCompleted(BundleDatabase.getInstance()?.queryImagesToDownload(PageBundleWriter(fileManager)) ?: emptyList(), null)
    }
}
