/*
 * Brings local asset files in line with the updater database. start() first deletes the resources
 * that the database lists and PartialSync approves, then downloads the approved list one resource
 * at a time through a Volley queue. Each response is written under the storage directory on a
 * coroutine, and only then does the next download begin, so transfers run strictly one after
 * another. The listener gets a progress report per resource and one completion call with the
 * failure count, and resolveInside keeps every read or write inside storage.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.InputStreamVolleyRequest
import uk.co.lanbetro.core.storage.StorageManager

class MagnusUpdaterAssetDownloader(
    val context: Context,
    private val db: MagnusUpdaterDatabase,
    private val fileManager: FileManager,
    var listener: MagnusUpdaterAssetUpdaterListener? = null
) {
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context)
    /**
     * Null until start(); used as a queue that downloadNextResource consumes from the front.
     */
    private var resourcesToDownload: MutableList<MagnusDbResource>? = null
    /**
     * The size taken at start, used as the total in progress reports.
     */
    private var totalResourcesToDownload: Int = 0
    /**
     * Counts missing URLs, missing bodies, failed writes and network errors.
     */
    private var failures = 0

    private val partialSync = PartialSync(context)

    /**
     * Deletion finishes synchronously before any download is queued.
     */
    fun start() {
        val resourcesToDelete = db.resourcesToPotentiallyDelete()
            .filter { partialSync.shouldDelete(it) }
        deleteResources(resourcesToDelete)

        resourcesToDownload = db.resourcesToDownload()
            .filter { partialSync.canDownload(it) }
            .toMutableList()

        totalResourcesToDownload = resourcesToDownload?.size ?: 0
        downloadNextResource()
    }

    private fun deleteResources(resourcesToDelete: List<MagnusDbResource>) {
        val destinationDirectory = StorageManager.getDir(context) ?: return
        for (resource in resourcesToDelete) {
            val path = resource.path ?: continue
            // Paths that resolve outside storage, such as "../x", are skipped.
            val localPath = resolveInside(destinationDirectory, path) ?: continue
            localPath.deleteRecursively()
        }
    }

    private fun downloadNextResource() {
        val resourcesToDownload = resourcesToDownload ?: return
        // Taking from the front keeps the database order, and an empty queue ends the run.
        if (resourcesToDownload.isNotEmpty())
            downloadResource(resourcesToDownload.removeAt(0))
        else listener?.updateCompleted(true, failures)
    }

    private fun downloadResource(resource: MagnusDbResource) {
        val resourcesToDownload = resourcesToDownload ?: return
        val url = resource.url ?: run {
            // A resource without a URL counts as a failure, and the next one starts.
            failures++
            return downloadNextResource()
        }

        // The last path segment is shown, so "/a/b/map.png" gives "map.png".
        val name = URI(url).path.split("/").last()
        // The size is read after removal, so with 5 in total the first report is 4 of 5.
        listener?.updateProgress(name, resourcesToDownload.size, totalResourcesToDownload)

        requestQueue.add(InputStreamVolleyRequest(Request.Method.GET, url, {
            // File work runs off the Volley callback, and the next request is queued only after it
            // ends.
            GlobalScope.launch {
                // Store the downloaded bytes at the resource's local path, then continue with the next one
                val dir = StorageManager.getDir(context)
                val path = resource.path
                val file = if (dir != null && path != null) resolveInside(dir, path) else null
                // A missing body, a path outside storage or a failed write counts as a failure.
                if (it != null && file != null) {
                    try {
                        file.parentFile?.mkdirs()
                        file.writeBytes(it)
                        // Only resources whose action names DownloadThenCropToIcon are re-encoded.
                        if (resource.action == DownloadableAsset.ContentAction.DownloadThenCropToIcon.name) cropImageToIcon(file.path)
                    } catch (e: IOException) {
                        failures++
                    }
                } else failures++
                downloadNextResource()
            }
        }, Response.ErrorListener {
            // A network error counts as a failure but does not stop the chain.
            failures++
            downloadNextResource()
        }))
    }

    private fun resolveInside(dir: File, path: String): File? {
        val base = dir.canonicalFile
        // Canonical paths resolve ".." and symlinks; the added separator rejects the base itself
        // and siblings like "files2" next to "files".
        val file = File(base, path).canonicalFile
        return if (file.path.startsWith(base.path + File.separator)) file else null
    }

    private fun cropImageToIcon(path: String) {
        val originalBitmap = BitmapFactory.decodeFile(path) ?: return
        // Center-crops to 100x100 and recycles the original; a file that does not decode as an
        // image is left as downloaded.
        val bitmap = ThumbnailUtils.extractThumbnail(originalBitmap, 100, 100, ThumbnailUtils.OPTIONS_RECYCLE_INPUT) ?: return
        // Overwrites the downloaded file in place; PNG is lossless, so the quality value has no
        // effect.
        val out = FileOutputStream(File(path))
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, out)
        out.flush()
        out.close()
        bitmap.recycle()
    }
}
