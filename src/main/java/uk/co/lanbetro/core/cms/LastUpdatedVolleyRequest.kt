package uk.co.lanbetro.core.cms

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.util.Date
import org.json.JSONObject
import uk.co.lanbetro.core.wordpress.RequestResponse

/**
 * Asks for the date of a resource's data: the same authorised POST as the data request, of which
 * only the X-Last-Modified (or Last-Modified) header is used. No date is an error.
 */
class LastUpdatedVolleyRequest(
    url: String,
    private val authToken: String?,
    private val body: JSONObject,
    private val listener: Response.Listener<Date>,
    errorListener: Response.ErrorListener
) : Request<Date>(Method.POST, url, errorListener) {

    init {
        setShouldCache(false)
    }

    override fun getHeaders(): MutableMap<String, String> = mutableMapOf<String, String>().apply {
        authToken?.let { put("Authorization", "Bearer $it") }
    }

    override fun getBodyContentType(): String = "application/json; charset=utf-8"

    override fun getBody(): ByteArray = body.toString().toByteArray(Charsets.UTF_8)

    override fun parseNetworkResponse(response: NetworkResponse): Response<Date> {
        val date = RequestResponse.lastModifiedFrom(response) ?: return Response.error(ParseError(response))
        return Response.success(date, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: Date) {
        listener.onResponse(response)
    }
}
