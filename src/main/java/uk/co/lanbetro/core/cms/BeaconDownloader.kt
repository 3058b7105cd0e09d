/*
 * Keeps beacon configuration JSON in the app cache directory and downloads it again only when the
 * server reports newer data. update chains three asynchronous Volley calls: authorize stores a
 * token in authToken, downloadIfNeeded fetches the server's last-updated date and compares it with
 * the cached file's modification time, and download writes the response and stamps the file with
 * that date. Each step reports through a Boolean callback, and the later requests send authToken,
 * so authorization has to finish first. createBeaconConfiguration then builds a
 * BeaconsConfiguration from whatever file is cached.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.NoCache
import com.android.volley.RequestQueue
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date
import org.json.JSONObject
import uk.co.lanbetro.core.modules.beacons.BeaconsConfiguration

class BeaconDownloader(aContext: Context, private val appInstance: String, private val appKey: String, private val authUrl: String, private val beaconUrl: String) {

    private var authToken: String? = null

    private val context = aContext.applicationContext
    /**
     * NoCache turns off Volley's HTTP cache, so whether data is current is decided only by the
     * file-date check in cachedDataTooOld.
     */
    private val requestQueue : RequestQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack()))
    private val TAG = BeaconDownloader::class.java.simpleName

    init {
        requestQueue.start()
    }

    fun update(callback: (Boolean) -> Unit) {
        authorize { isAuthorized ->
            if (isAuthorized) {
                // Runs only after authToken has been set from a successful authorization response.
                downloadIfNeeded { success -> callback(success) }
            } else {
                callback(false)
            }
        }
    }

    public fun authorize(callback: (Boolean) -> Unit) {
        Log.d(TAG, "Authorizing")
        val params = JSONObject()
        params.put("instance", appInstance)
        params.put("key", appKey)

        val request = JsonObjectRequest(Request.Method.POST, authUrl, params,
                Response.Listener { response ->
                    if (response == null) {
                        Log.d(TAG, "No valid JSON data")
                        callback(false)
                    } else {
                        // The token comes from data.token in the response and is sent with the
                        // later beacon requests.
                        authToken = response.getJSONObject("data").getString("token")
                        callback(true)
                    }
                },
                Response.ErrorListener {
                    Log.d(TAG, "Error authorizing")
                    callback(false)
                }
        )
        requestQueue.add(request)
    }


    public fun downloadIfNeeded(callback: (Boolean) -> Unit) {
        Log.d(TAG, "Determining when beacons last updated")
        val body = JSONObject()
        body.put("user", "1")

        val request = LastUpdatedVolleyRequest(beaconUrl, authToken, body,
                Response.Listener { beacons_date ->
                    if (cachedDataTooOld(beacons_date)) {
                        // The server date is passed along so the new file can be stamped with it.
                        download(beacons_date, callback)
                    } else {
                        Log.d(TAG, "No need to download as data current")
                        callback(true)
                    }
                },
                Response.ErrorListener {
                    Log.d(TAG, "Error determining date of beacons data")
                    callback(false)
                }
        )
        requestQueue.add(request)
    }


    public fun download(dataDate: Date, callback: (Boolean) -> Unit) {
        Log.d(TAG, "Downloading beacons data")
        val body = JSONObject()
        body.put("user", "1")

        val request = AuthorizedJsonObjectRequest(
                authToken, Request.Method.POST, beaconUrl, body,
                Response.Listener { response ->
                    beaconDataDownloaded(dataDate, response, callback)
                },
                Response.ErrorListener {
                    Log.d(TAG, "Error download beacons data")
                    // If the download fails, an existing cached file, even a stale one, still
                    // counts as success.
                    if (cachedDataExists()) {
                        callback(true)
                    } else {
                        Log.d(TAG, "No cached data for beacons exists")
                        callback(false)
                    }
                }
        )
        requestQueue.add(request)
    }


    public fun beaconDataDownloaded(dataDate: Date, response: JSONObject, callback: (Boolean) -> Unit) {
        val data = response.getJSONObject("data").toString()
        // Replaces any earlier file with the contents of the response's data object.
        FileOutputStream(cachedPath()).bufferedWriter().use { out -> out.write(data) }
        // This runs after the write, because writing sets the modification time to now. Stamping
        // the file with the server date means a later check against the same date finds the file
        // current.
        cachedPath().setLastModified(dataDate.time)
        callback(true)
    }


    public fun cachedDataExists(): Boolean {
        return cachedPath().exists()
    }

    /**
     * Example: a file stamped at 1000 ms with a server date of 2000 ms is too old. A server date
     * of 1000 ms is not, because equal times count as current.
     */
    public fun cachedDataTooOld(headDate: Date): Boolean {
        return if(!cachedPath().exists()) {
            true
        } else if(cachedPath().lastModified() < headDate.time) {
            true
        } else {
            false
        }
    }

    public fun cachedPath(): File {
        return File(context.cacheDir, "beacons.json")
    }

    /**
     * Returns null when nothing is cached. Otherwise it parses the whole file as one JSON object,
     * which throws JSONException if the contents are malformed.
     */
    public fun createBeaconConfiguration(): BeaconsConfiguration? {
        if (!cachedDataExists()) {
            return null
        } else {
            val inputText = FileInputStream(cachedPath()).bufferedReader().use { it.readText() }
            val jsonData = JSONObject(inputText)
            val beaconConfiguration = BeaconsConfiguration()
            beaconConfiguration.setupFromJSON(jsonData)
            return beaconConfiguration
        }
    }
}
