/*
 * Downloads a list of assets one at a time through Retrofit to files resolved by FileManager, and
 * reports progress text and a final success flag to a listener. downloadContent saves the list as
 * pending in shared preferences, drops empty URLs and ignored extensions, and queues assets by
 * absolute destination path. startNextDownload then takes the first asset that is neither
 * completed nor failed. A file that already exists gets only a Last-Modified check; a missing file
 * is streamed to disk on a background task. Each success or failure callback marks the asset and
 * calls startNextDownload again, and failed assets get up to two more rounds before the leftovers
 * are saved as pending.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.AsyncTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import trikita.log.Log
import uk.co.lanbetro.core.helpers.AppUpdatedHelper
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

class StreamingContentDownloader(context: Context, private val fileManager: FileManager, private val listener: StreamingContentDownloaderListener) {

    private val context = context.applicationContext
    /**
     * Keyed by absolute destination path, so two assets that point at the same file are fetched
     * once and the first one added wins. It is cleared at the start of every round, including
     * retry rounds.
     */
    private val assetsQueue: MutableMap<String, DownloadableAsset> = mutableMapOf()
    private val service: StreamingContentDownloadService
    /**
     * True unless the theme asks for a download count; it decides between a percentage and a
     * files-remaining message.
     */
    private val showPercentage = !Theme.getInstance().getBoolean("modules.updater.show_download_count")
    private var totalAssetsToDownload = 0
    /**
     * Counts both completions and failures and is never reset, so retry rounds push it past the
     * current round's total; that is why the percentage is clamped.
     */
    private var totalAssetsDownloaded = 0
    /**
     * Counts retry rounds started by allDownloadsCompleted.
     */
    private var failedDownloadsAttempts = 0

    fun downloadContent(assets: List<DownloadableAsset>) {
        assetsQueue.clear()
        // The whole unfiltered input is stored as pending first, so pendingDownloads can return it
        // if the run never reaches the end.
        storePendingDownloads(assets)
        // A URL is matched against each ignored entry by suffix, so an entry "pdf" drops every URL
        // that ends in pdf.
        val ignoredExtensions = if (Theme.getInstance().has("modules.updater.ignore_extensions")) Theme.getInstance().getList("modules.updater.ignore_extensions", String::class.java) else emptyList<String>()
        // Rejects null, empty and the literal text "null" as URLs.
        assets
                .filter { it.url != null && it.url != "" && it.url != "null" }
                .filter { asset ->
                    // Only add assets which don't end with an ignored extension
                    ignoredExtensions.none { extension -> asset.url.endsWith(extension) }
                }
                .forEach { this.addDownloadToQueue(it) }
        // Set after filtering and de-duplication. If nothing was queued, startNextDownload goes
        // straight on to allDownloadsCompleted.
        totalAssetsToDownload = assetsQueue.size
        startNextDownload()
    }

    private fun addDownloadToQueue(asset: DownloadableAsset) {
        // Assets without a path are skipped. The resolved absolute path becomes the key that
        // downloadCompleted and downloadFailed later use to find the asset again.
        if (asset.path == null) {
            return
        }
        val file = fileManager.fileFromRelativePath(asset.path!!)

        val filePath = file.absolutePath
        if (!assetsQueue.containsKey(filePath)) {
            assetsQueue[filePath] = asset
        }
    }

    /**
     * Called once at the start and again after each finished asset, so the downloads run strictly
     * one after another.
     */
    private fun startNextDownload() {
        // REMOVE ALREADY DOWNLOADED/FAILED FILES
        val remainingAssets = assetsQueue
                .filter { entry -> entry.value.isDownloadCompleted.not() && entry.value.isDownloadFailed.not() }
                .toMutableMap()
        // CHECK IF COMPLETED
        if (remainingAssets.isEmpty()) {
            allDownloadsCompleted()
            return
        }
        // OTHERWISE START NEXT DOWNLOAD

        // CALCULATE THE PROGRESS/FILES REMAINING (THE PROGRESS IN FACT IS AN INACCURATE APPROXIMATION)
        if (showPercentage) {
            // For example, 3 of 12 done gives 25, which is shown as "25%".
            var progress = totalAssetsDownloaded.toFloat() / totalAssetsToDownload * 100
            progress = Math.min(progress, 100f)
            listener.progress(String.format("%.0f%%", progress))
        } else {
            val localisedString = Localiser.stringForIdentifier("DownloaderMediaFilesRemaining")
                    ?: "%d"
            listener.progress(String.format(localisedString, remainingAssets.size))
        }

        // DOWNLOAD NEXT FILE
        val nextFileKey = remainingAssets.keys.toList().first()
        val nextAsset = remainingAssets[nextFileKey]
        val nextDestinationFile = File(nextFileKey)
        val nextUrl = nextAsset!!.url
        if (nextDestinationFile.exists()) {
            enqueueFileLastUpdated(nextUrl, nextDestinationFile)
        } else {
            enqueueDownload(nextUrl, nextDestinationFile)
        }
    }

    /**
     * Only the failed assets have their flags reset before they are passed back to
     * downloadContent, which clears the queue and rebuilds it from that smaller list.
     */
    private fun allDownloadsCompleted() {
        val failedAssets = assetsQueue
                .filterValues { it.isDownloadFailed }
                .toMutableMap()
        // Counter values 0 and 1 start a retry and 2 ends the run. With no failures, two empty
        // rounds still pass through: each one finds an empty queue and comes straight back here,
        // taking the counter 0 to 1 to 2.
        if (failedDownloadsAttempts < 2) {
            failedDownloadsAttempts++
            Log.d("Attempting to download failed content")
            val failedAssetsList = failedAssets.values.toList()
            failedAssetsList.forEach { asset ->
                asset.isDownloadFailed = false
                asset.isDownloadCompleted = false
            }
            downloadContent(failedAssetsList)
        } else {
            // This replaces the full list stored at the start with only the assets still failing;
            // the listener gets true only when that list is empty.
            storePendingDownloads(failedAssets.values.toList())
            AppUpdatedHelper(context).storeCurrentAppVersion()
            listener.downloadsFinished(failedAssets.isEmpty())
        }
    }

    private fun storePendingDownloads(downloads: List<DownloadableAsset>) {
        // The whole stored set is replaced on each call, and collecting into a set drops duplicate
        // encodings.
        val stringifiedDownloads = downloads.map { it.encode() }.toSet()
        context.getSharedPreferences(FAILED_ASSETS_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(FAILED_ASSETS_PREF, stringifiedDownloads)
                .apply()
    }

    /**
     * If the server's Last-Modified equals the local file's time, the file counts as done without
     * refetching; a different date triggers a full download, and a missing header or a network
     * failure marks the asset failed.
     */
    private fun enqueueFileLastUpdated(url: String, destination: File) {
        val determineLastUpdatedCall = service.determineFileLastUpdated(url)
        determineLastUpdatedCall.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                val lastModified = response.headers().getDate("Last-Modified")

                if (lastModified != null) {
                    if (destination.lastModified() != lastModified.time) {
                        enqueueDownload(url, destination)
                    } else {
                        downloadCompleted(url, destination)
                    }
                } else {
                    downloadFailed(url, destination)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                downloadFailed(url, destination)
            }
        })
    }

    private fun enqueueDownload(url: String, destination: File) {
        val downloadCall = service.downloadFileWithDynamicUrlAsync(url)
        downloadCall.enqueue(object : Callback<ResponseBody> {
            // An HTTP error status also arrives here; its body() is null, so the writer reports
            // failure.
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The body is written on an AsyncTask, and the success callback runs once that
                // task finishes.
                StreamingResponseWriter(response, destination) { success ->
                    if (success) {
                        // Keep the server's modification date so later update checks can compare it
                        response.headers().getDate("Last-Modified")?.let { destination.setLastModified(it.time) }
                        downloadCompleted(url, destination)
                    } else {
                        downloadFailed(url, destination)
                    }
                }
                        .execute()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                downloadFailed(url, destination)
            }
        })
    }

    /**
     * Counts the failure toward progress and moves on. An unknown destination is still counted,
     * because the lookup by absolute path just finds nothing.
     */
    fun downloadFailed(url: String, destination: File) {
        Log.d("Failed to download resource: $url")
        assetsQueue[destination.absolutePath]?.isDownloadFailed = true
        totalAssetsDownloaded++
        startNextDownload()
    }

    /**
     * Icons are shrunk before they are marked complete, both after a fresh download and when the
     * date check finds the file unchanged.
     */
    fun downloadCompleted(url: String, destination: File) {
        assetsQueue[destination.absolutePath]?.let {
            if (it.contentType == DownloadableAsset.ContentType.Icon) {
                resizeIcon(destination)
            }
            it.isDownloadCompleted = true
        }
        totalAssetsDownloaded++
        startNextDownload()
    }

    /**
     * Scales so that the smaller side becomes 128 px: a 512x256 image gives ratios 4 and 2, the
     * smaller ratio 2 is applied, and the result is 256x128. Images smaller than 128 px are scaled
     * up.
     */
    private fun resizeIcon(icon: File) {
        // The rewrite keeps the server date the file was stamped with, so update checks still match
        val lastModified = icon.lastModified()
        // Get original bitmap
        val src: Bitmap? = BitmapFactory.decodeFile(icon.path)
        val origWidth = src!!.width
        val origHeight = src.height
        // Calculate how the image should be resized
        val fitToX = 128
        val fitToY = 128
        val widthRatio = origWidth / fitToX.toFloat()
        val heightRatio = origHeight / fitToY.toFloat()
        // Choose what the resize ratio should be
        val ratio = Math.min(widthRatio, heightRatio)
        // Build the scaling matrix
        val matrix = Matrix()
        matrix.postScale(1 / ratio, 1 / ratio)

        val dest = Bitmap.createBitmap(src, 0, 0, origWidth, origHeight,
                matrix, true)
        // createBitmap can return the source itself when nothing changes, and in that case the
        // file is left untouched.
        if (src != dest) {
            src.recycle()
            // Write to file and overwrite
            val out = FileOutputStream(icon)
            dest!!.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.close()
            icon.setLastModified(lastModified)
            // Recycle dest now that it is no longer needed
            dest.recycle()
        }
    }

    companion object {
        private val FAILED_ASSETS_PREFS = "FAILED_ASSETS_PREFS"
        private val FAILED_ASSETS_PREF = "FAILED_ASSETS"

        /**
         * Decodes the set written by storePendingDownloads and returns an empty list when nothing
         * was stored. The order is not kept, because the entries live in a string set.
         */
        fun pendingDownloads(context: Context): List<DownloadableAsset> {
            val pendingDownloadsStrings = context.getSharedPreferences(FAILED_ASSETS_PREFS, Context.MODE_PRIVATE).getStringSet(FAILED_ASSETS_PREF, emptySet())
            return pendingDownloadsStrings
                    .orEmpty()
                    .map { string -> DownloadableAsset.decode(string) }
        }
    }

    /**
     * Moves the disk write off the calling thread and reports success through onComplete after the
     * task ends.
     */
    private class StreamingResponseWriter(private val response: Response<ResponseBody>, private val destination: File, private val onComplete: (Boolean) -> Unit) : AsyncTask<Void, Void, Void>() {

        var error: Boolean = false

        override fun doInBackground(vararg voids: Void): Void? {
            if (!writeResponseBodyToDisk()) error = true
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            // Reports from the error flag, set whenever the body could not be written in full.
            onComplete(!error)
        }

        private fun writeResponseBodyToDisk(): Boolean {
            // A null body counts as a failure.
            val body = response.body() ?: return false
            val body1 = response.body()
            // A declared length of zero is treated as a failure, and the body is closed without
            // creating the file.
            if (body1 != null && body1.contentLength() == 0L) {
                body1.close()
                error = true
                return false
            }

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                // Copies in 4 KB chunks and counts the bytes so the total can be compared with the
                // declared length.
                val fileReader = ByteArray(4096)

                var fileSizeDownloaded: Long = 0

                inputStream = body.byteStream()
                outputStream = FileOutputStream(destination)

                while (true) {
                    val read = inputStream.read(fileReader)

                    if (read == -1) {
                        break
                    }

                    outputStream.write(fileReader, 0, read)

                    fileSizeDownloaded += read.toLong()
                }

                outputStream.flush()

                val body2 = response.body()
                // Checks the byte count against the declared length; an unknown length (-1) is
                // accepted.
                return body2 != null && (body2.contentLength() == -1L || fileSizeDownloaded == body2.contentLength())
            } catch (e: IOException) {
                error = true
                return false
            } finally {
                // Both streams are closed whether or not the copy succeeded.
                inputStream?.close()
                outputStream?.close()
            }

        }

    }

    /**
     * progress receives ready-formatted text, either a percentage or a files-remaining message;
     * downloadsFinished is called once the retries are used up.
     */
    interface StreamingContentDownloaderListener {
        fun downloadsFinished(success: Boolean)

        fun progress(progress: String)
    }

    init {
        // No converter factory is added, so the service can only return Retrofit's built-in types,
        // such as ResponseBody and Void, which it uses here.
        this.service = Retrofit.Builder()
                .baseUrl("https://cms.content-host.example")
                .build()
                .create(StreamingContentDownloadService::class.java)
    }
}
