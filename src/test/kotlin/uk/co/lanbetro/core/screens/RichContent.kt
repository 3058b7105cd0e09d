package uk.co.lanbetro.core.screens

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.TestContent

/**
 * The sample content of TestContent plus src/test/resources/rich-content (same layout): page-rich
 * (includes and a shortcode, links to a place and a page), place-eye in section "north" and the
 * riverside trail's PDF.
 */
internal fun installRichContent() {
    val root = TestContent.install()
    File(RichContent::class.java.getResource("/rich-content")!!.toURI()).copyRecursively(root, overwrite = true)
}

internal object RichContent

/** A tap on a link in a page, as the WebView hands it to its client. */
internal fun tapLink(webView: WebView, url: String): Boolean {
    val request = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = mapOf()
    }
    return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request).also { idle() }
}

/** The Google map of the first map fragment on show in the activity, once it is ready. */
internal fun googleMap(activity: FragmentActivity): GoogleMap {
    fun find(fragments: List<Fragment>): SupportMapFragment? = fragments.firstNotNullOfOrNull {
        it as? SupportMapFragment ?: find(it.childFragmentManager.fragments)
    }
    var map: GoogleMap? = null
    find(activity.supportFragmentManager.fragments)!!.getMapAsync { map = it }
    idle()
    return map!!
}

/** The device's location, as its GPS reports it with the location permission granted. */
internal fun feedLocation(latitude: Double, longitude: Double) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val manager = app.getSystemService(LocationManager::class.java)
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    idle()
}
