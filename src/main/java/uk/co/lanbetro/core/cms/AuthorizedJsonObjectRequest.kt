/*
 * A Volley JSON request that skips the response cache and builds its headers only from the
 * optional bearer token.
 */
package uk.co.lanbetro.core.cms

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * A JSON request that sends "Authorization: Bearer <token>" when it has a token.
 */
class AuthorizedJsonObjectRequest(
    private val authToken: String?,
    method: Int,
    url: String,
    body: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, body, listener, errorListener) {

    init {
        setShouldCache(false)
    }

    /**
     * With a null token the map is empty, so no Authorization header is sent.
     */
    override fun getHeaders(): MutableMap<String, String> = mutableMapOf<String, String>().apply {
        authToken?.let { put("Authorization", "Bearer $it") }
    }
}
