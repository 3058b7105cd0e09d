/*
 * Adapts a Download to a Volley request. It sends either HEAD or the download's own method, takes
 * the body, content type and bearer header from the Download, and passes the raw bytes and their
 * last-modified date to the success listener. Caching is off, so every check reaches the server.
 */
package uk.co.lanbetro.core.wordpress

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

class DownloadRequest(val download: Download, headOnly: Boolean, private val onSuccess: Response.Listener<RequestResponse<ByteArray>>, onError: Response.ErrorListener): Request<RequestResponse<ByteArray>>(if (headOnly) Method.HEAD else download.method, download.url, onError) {
    init {
        setShouldCache(false)
    }

    override fun getBody(): ByteArray? {
        return download.body?.encodeToByteArray()
    }

    override fun getBodyContentType(): String {
        // Falls back to Volley's default content type when the download sets none.
        return download.contentType ?: super.getBodyContentType()
    }

    override fun getHeaders(): MutableMap<String, String> {
        return mutableMapOf<String, String>().apply {
            if (download.authToken != null) {
                put("Authorization", "Bearer ${download.authToken}")
            }
        }
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<RequestResponse<ByteArray>>? {
        // A null response still counts as success but carries no data and no date, so the listener
        // must handle both being null.
        return response?.let { response ->
            Response.success(RequestResponse(response.data, RequestResponse.lastModifiedFrom(response)), HttpHeaderParser.parseCacheHeaders(response))
        } ?: Response.success(RequestResponse<ByteArray>(null, null), null)
    }

    override fun deliverResponse(response: RequestResponse<ByteArray>) {
        onSuccess.onResponse(response)
    }
}
