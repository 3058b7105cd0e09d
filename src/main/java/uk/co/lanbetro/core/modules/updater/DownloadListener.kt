package uk.co.lanbetro.core.modules.updater

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Passes the asset downloader's progress to the updater screen, hopping to the UI thread, and
 * finishes the update there when the last file is done.
 */
class DownloadListener(
    private val asyncContext: AnkoAsyncContext<MagnusUpdaterFragment>,
    private val fragment: MagnusUpdaterFragment
) : MagnusUpdaterAssetUpdaterListener {

    override fun updateProgress(name: String, remaining: Int, total: Int) {
        asyncContext.uiThread {
            fragment.progressLabel.text = "Downloading ${total - remaining + 1} of $total: $name"
        }
    }

    override fun updateCompleted(success: Boolean, failures: Int) {
        asyncContext.uiThread {
            if (failures > 0) {
                fragment.messageLabel.text = "$failures files could not be downloaded"
            }
            fragment.updateComplete(success, failures)
        }
    }
}
