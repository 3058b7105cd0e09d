/*
 * Sends a heatmap delivery in two POST requests through one Downloader. start posts the app key to
 * the auth URL, and when that returns a token, deliver serializes the delivery with Gson and posts
 * it to the heatmap URL with the token. Completed downloads come back through
 * onDownloadsCompleted, which tells the listener whether the delivery succeeded. delivery must be
 * set before start, since it is read only after authentication.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import com.android.volley.Request
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import uk.co.lanbetro.core.cms.AuthResult
import uk.co.lanbetro.core.wordpress.Download
import uk.co.lanbetro.core.wordpress.Downloader
import uk.co.lanbetro.core.wordpress.OnDownloadsCompleteListener

internal class HeatmapApi(
    context: Context,
    private val appKey: String,
    private val authUrl: String,
    private val heatmapUrl: String,
    val listener: HeatmapApiListener
) :
    OnDownloadsCompleteListener {
    private val downloader: Downloader = Downloader(context, this, false)
    var delivery: HeatmapDelivery? = null
    private var token: String? = null

    fun start() {
        downloader.addDownload(
            Download(
                authUrl,
                null,
                null,
                false,
                Request.Method.POST,
                "application/json; charset=utf-8",
                null,
                "{\"key\":\"$appKey\"}"
            )
        )
        downloader.startDownloads()
    }

    private fun deliver() {
        // Both a token and a delivery are needed; if either is missing, nothing is sent and the
        // listener is never called.
        val token = token ?: return
        val delivery = delivery ?: return
        val deliveryString = Gson().toJson(delivery)
        downloader.addDownload(
            Download(
                heatmapUrl,
                null,
                null,
                false,
                Request.Method.POST,
                "application/json; charset=utf-8",
                token,
                deliveryString
            )
        )
        downloader.startDownloads()
    }

    override fun onDownloadsCompleted(downloads: List<Download>) {
        for (download in downloads) {
            if (download.success) {
                // Responses are told apart by comparing each download's URL with the two
                // configured URLs.
                if (download.url == authUrl) {
                    val type = object : TypeToken<AuthResult>() {}.type
                    val result = download.decode(type) as AuthResult?
                    if (result?.token != null) {
                        token = result.token
                        deliver()
                    } else {
                        listener.heatmapDelivered(false)
                    }
                } else if (download.url == heatmapUrl) {
                    listener.heatmapDelivered(true)
                }
            } else {
                // Any failed request, whether auth or heatmap, reports failure.
                listener.heatmapDelivered(false)
            }
        }
    }

}
