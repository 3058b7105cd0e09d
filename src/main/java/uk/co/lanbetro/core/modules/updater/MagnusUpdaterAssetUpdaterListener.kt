package uk.co.lanbetro.core.modules.updater

/**
 * Progress of MagnusUpdaterAssetDownloader. Calls arrive off the UI thread.
 */
interface MagnusUpdaterAssetUpdaterListener {
    fun updateProgress(name: String, remaining: Int, total: Int)
    fun updateCompleted(success: Boolean, failures: Int)
}
