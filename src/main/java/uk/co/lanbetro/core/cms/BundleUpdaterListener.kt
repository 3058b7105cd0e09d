package uk.co.lanbetro.core.cms

import java.util.Date

interface BundleUpdaterListener {
    fun updateFailed()
    fun updateCheckComplete(isUpdateNeeded: Boolean)
    fun progressUpdated(progress: String)

    /**
     * The bundles are written; assets are the files they still need, and lastUpdated the server's
     * date of the data.
     */
    fun updateCompleted(assets: List<DownloadableAsset>, lastUpdated: Date?)
}
