/*
 * Runs queued downloads one at a time over a Volley queue: each finished request starts the next,
 * and when the list is empty the listener receives every completed Download. A download marked to
 * test HEAD first, or any download in head-only mode, is checked by its last-modified date before
 * its body is fetched. A request error stops the queue and reports at once, so later downloads
 * never start. The completed list is cleared after each report.
 */
package uk.co.lanbetro.core.wordpress

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

class Downloader(context: Context, val listener: OnDownloadsCompleteListener?, private val headOnly: Boolean = false) {
    private val downloads = mutableListOf<Download>()
    private val completedDownloads = mutableListOf<Download>()
    private var queue: RequestQueue = Volley.newRequestQueue(context)

    fun addDownload(download: Download) {
        downloads.add(download)
    }

    fun startDownloads() {
        downloadNext()
    }

    private fun downloadNext() {
        val next = downloads.firstOrNull()
        if (next != null) {
            downloads.removeAt(0)
            if (next.testHeadFirst || headOnly) {
                performCheckForUpdate(next)
            } else {
                performDownload(next)
            }
        } else {
            listener?.onDownloadsCompleted(completedDownloads)
            completedDownloads.clear()
        }
    }

    private fun downloadsCompleted() {
        queue.stop()
        listener?.onDownloadsCompleted(completedDownloads)
        completedDownloads.clear()
    }

    private fun performCheckForUpdate(download: Download) {
        val request = DownloadRequest(download, true, { response ->
            if (response?.lastUpdated == null) {
                download.success = false
                completedDownloads.add(download)
                downloadNext()
                return@DownloadRequest
            }

            // The download is unchanged when the server date is not after the stored one (for
            // example, when the two are equal), so it reports success without fetching.
            if (download.lastUpdated != null && response.lastUpdated!! <= download.lastUpdated!!) {
                download.success = true
                download.updated = false
                completedDownloads.add(download)
                downloadNext()
                return@DownloadRequest
            }

            // In head-only mode the first changed download ends the whole run, so later downloads
            // are never checked.
            if (headOnly) {
                download.updated = true
                download.success = true
                completedDownloads.add(download)
                downloadsCompleted()
            } else {
                performDownload(download)
            }

        }) { _ ->
            download.success = false
            completedDownloads.add(download)
            downloadsCompleted()
        }
        queue.add(request)
    }

    private fun performDownload(download: Download) {
        val request = DownloadRequest(download, false, { response ->
            if (response?.lastUpdated == null && response.data == null) {
                download.success = false
                completedDownloads.add(download)
                downloadNext()
                return@DownloadRequest
            }

            try {
                // Writes the bytes first and then stores the server date, so the next HEAD check
                // compares against that date. A write failure marks only this download as failed,
                // and the chain continues.
                FileOutputStream(download.destination).use { it.write(response.data!!) }

                download.success = true
                download.updated = true
                download.lastUpdated = response.lastUpdated
            } catch (ex: Exception) {
                download.success = false
            }

            completedDownloads.add(download)
            downloadNext()
        }) { _ ->
            download.success = false
            completedDownloads.add(download)
            downloadsCompleted()
        }
        queue.add(request)
    }

    companion object {
        /**
         * These two patterns parse header-style dates and ISO-like dates with numeric offsets;
         * RequestResponse shares them.
         */
        val dateFormatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
        val alternativeDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
    }
}
