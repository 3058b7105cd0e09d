/*
 * A Volley request that hands the raw response body bytes to a Kotlin callback, skipping Volley's
 * response cache.
 */
package uk.co.lanbetro.core.cms

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * Fetches a file's raw bytes.
 */
class InputStreamVolleyRequest(
    method: Int,
    url: String,
    private val listener: (ByteArray?) -> Unit,
    errorListener: Response.ErrorListener
) : Request<ByteArray>(method, url, errorListener) {

    init {
        setShouldCache(false)
    }

    /**
     * The body bytes are passed on unparsed, so any response Volley treats as a success yields
     * them, even an empty body.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
        Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: ByteArray?) {
        listener(response)
    }
}
