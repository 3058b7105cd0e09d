package uk.co.lanbetro.core.modules.richcontent

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import uk.co.lanbetro.core.BundleDatabase

/**
 * Helps the rich content WebView with local files: opens tapped images in a viewer, and serves
 * images that have not been downloaded yet from the address the bundle database holds for them.
 */
class WebRequestHandler {

    fun viewImage(context: Context?, url: String): Boolean {
        val ctx = context ?: return false
        val path = Uri.parse(url).path ?: return false
        val file = File(path)
        if (!file.exists()) return false

        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(ctx, ctx.packageName + ".provider", file)
        } else {
            Uri.fromFile(file)
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "image/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            ctx.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Only missing local files with a known remote address are served; everything else returns null
     * so the WebView loads it itself.
     */
    fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url ?: return null
        if (uri.scheme != "file") return null
        val path = uri.path ?: return null
        if (path.startsWith("/android_asset/") || File(path).exists()) return null

        val name = uri.lastPathSegment ?: return null
        val remoteUrl = BundleDatabase.getInstance()?.queryImageUrlForRelativePath(name) ?: return null
        return try {
            val connection = URL(remoteUrl).openConnection() as HttpURLConnection
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return null
            }
            val extension = MimeTypeMap.getFileExtensionFromUrl(remoteUrl)
            val mimeType = connection.contentType?.substringBefore(';')
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                ?: "application/octet-stream"
            WebResourceResponse(mimeType, null, connection.inputStream)
        } catch (e: Exception) {
            null
        }
    }
}
