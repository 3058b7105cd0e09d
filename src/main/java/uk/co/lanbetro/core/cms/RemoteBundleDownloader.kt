package uk.co.lanbetro.core.cms

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.NoCache
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to the content server: authorises with the app's instance and key, asks when data last
 * changed, and fetches JSON. Once authorised, every request carries the bearer token. Callbacks
 * get the result (null on failure), an error description ("" on success) and the Volley error.
 * translationsUrl is not used by these calls.
 */
class RemoteBundleDownloader(
    private val instance: String,
    private val key: String,
    private val authUrl: String,
    private val downloadUrl: String,
    translationsUrl: String
) {
    var token: String? = null

    /**
     * NoCache so that every date check reaches the server.
     */
    private val requestQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }

    /**
     * POSTs {"instance", "key"} to the auth URL; the answer is {"data": {"token": …}}.
     */
    fun authorize(callback: (Boolean, String, VolleyError?) -> Unit) {
        val params = JSONObject()
        params.put("instance", instance)
        params.put("key", key)

        requestQueue.add(JsonObjectRequest(Request.Method.POST, authUrl, params,
            Response.Listener { response ->
                try {
                    token = response.getJSONObject("data").getString("token")
                    callback(true, "", null)
                } catch (e: JSONException) {
                    callback(false, "No token in the authorisation response", null)
                }
            },
            Response.ErrorListener { error -> callback(false, describe(error), error) }
        ))
    }

    fun checkForWhenLastUpdated(url: String, callback: (Date?, String, VolleyError?) -> Unit) {
        requestQueue.add(LastUpdatedVolleyRequest(url, token, JSONObject(),
            Response.Listener { date -> callback(date, "", null) },
            Response.ErrorListener { error -> callback(null, describe(error), error) }
        ))
    }

    fun checkForWhenDataLastUpdated(callback: (Date?, String, VolleyError?) -> Unit) {
        checkForWhenLastUpdated(downloadUrl, callback)
    }

    fun downloadGet(url: String, callback: (JSONObject?, String, VolleyError?) -> Unit) {
        requestQueue.add(AuthorizedJsonObjectRequest(token, Request.Method.GET, url, null,
            Response.Listener { json -> callback(json, "", null) },
            Response.ErrorListener { error -> callback(null, describe(error), error) }
        ))
    }

    fun simpleDownloadData(callback: (JSONObject?, String, VolleyError?) -> Unit) {
        downloadGet(downloadUrl, callback)
    }

    private fun describe(error: VolleyError): String =
        error.networkResponse?.let { "The server answered ${it.statusCode}" } ?: (error.message ?: error.toString())
}
