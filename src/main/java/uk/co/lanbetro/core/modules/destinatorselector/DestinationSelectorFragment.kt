/*
 * Shows destinations as pins on a Google map above a title strip, an embedded web page and an
 * action button, and keeps those three in step with whichever pin is selected. Tapping a pin
 * selects its destination; tapping empty map clears the selection back to a themed default header
 * and page. The view model supplies the destinations, and markerMap links each pin back to its
 * destination once the map has loaded. The action button opens one trail, a list of trails, or a
 * default link, depending on the selection. Views must be bound before destinationSelected or the
 * map callbacks run, because both write to them.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.max
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.WebUtil
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.richcontent.PageWebViewClient
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class DestinationSelectorFragment : BaseFragment() {

    private lateinit var mapView: SupportMapFragment
    private lateinit var map: GoogleMap

    private lateinit var selectedContentTitle: TextView
    private lateinit var webView: WebView
    private lateinit var actionButton: Button

    private lateinit var viewModel: DestinationSelectorViewModel

    /**
     * Filled only by addDestinationToMap after the map loads; a tapped marker that is not a key
     * yields null, which selects the default state.
     */
    private val markerMap: MutableMap<Marker, Destination> = mutableMapOf()
    private var markerBounds: LatLngBounds? = null

    private val theme = Theme.getInstance()

    /**
     * Null means nothing is selected, so actionButtonTapped falls back to the default link.
     */
    private var selectedDestination: Destination? = null

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) return
        val ctx = context ?: return
        selectedContentTitle = contentView.findViewById(R.id.txtSelectedContentTitle)
        webView = contentView.findViewById(R.id.webView)
        actionButton = contentView.findViewById(R.id.btnActionButton)
        actionButton.setOnClickListener { actionButtonTapped() }
        viewModel = DestinationSelectorViewModel(ctx)
        styleButton(actionButton, "general.ui_button_primary", 0, 0)
        // Runs after the views and view model are bound, since it writes to the title, button and
        // web view; it shows the default header and page before any pin is tapped.
        destinationSelected(null)
        val drawableId: Int = Theme.getInstance()
            .getDrawableResource(ctx, "modules.destinations.title_image")
        (activity as MainActivity).configureToolbarTitleImage(drawableId)

        setupMap(savedInstanceState)
    }

    private fun actionButtonTapped() {
        val dest = selectedDestination
        if (dest != null) {
            // Exactly one trail opens its info screen directly; any other count, including zero,
            // goes to the trail cards list.
            if (dest.trailIds.size == 1) {
                showTrailWithId(dest.trailIds[0])
            } else {
                showTrailsList(dest.trailIds, dest.primaryTrailId)
            }
        } else {
            // With no selection the button follows a themed link, and only while the fragment is
            // attached to an activity.
            activity?.let { handleUrl(it, false, theme.getString("modules.destinations.action_button_default_link"), null, null) }
        }
    }

    private fun showTrailWithId(trailId: String) {
        val intent = Intent(context, TrailInfoActivity::class.java)
        intent.putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, trailId)
        startActivity(intent)
    }

    private fun showTrailsList(trailIds: List<String>, primaryTrailId: String?) {
        val intent = Intent(context, TrailCardsActivity::class.java)
        // putStringArrayListExtra needs an ArrayList, so the list is copied into one.
        intent.putStringArrayListExtra("ARG_TRAIL_IDS", ArrayList(trailIds))
        if (primaryTrailId != null) intent.putExtra("ARG_PRIMARY_TRAIL_ID", primaryTrailId)
        startActivity(intent)
    }

    /**
     * Stores the selection, then restyles the title strip, sets the button label and enabled
     * state, and loads the matching page bundle. A null destination restores the themed defaults.
     */
    private fun destinationSelected(destination: Destination?) {
        val ctx = context ?: return
        this.selectedDestination = destination
        val buttonLabel: String
        val buttonEnabled: Boolean
        val pageBundleId: String
        if (destination != null) {
            selectedContentTitle.setTextColor(theme.getColor("modules.destinations.primary_text_color"))
            selectedContentTitle.text = destination.title
            selectedContentTitle.setBackgroundColor(destination.primaryColor)
            pageBundleId = destination.relatedPageBundle
            // A coming-soon destination keeps its title and page but disables the button, which is
            // also dimmed to half opacity below.
            if (destination.comingSoon) {
                buttonLabel = theme.getString("modules.destinations.action_button_coming_soon")
                buttonEnabled = false
            } else {
                buttonLabel = theme.getString("modules.destinations.action_button_destination")
                buttonEnabled = true
            }
        } else {
            selectedContentTitle.setTextColor(theme.getColor("modules.destinations.header_text_color"))
            selectedContentTitle.text = theme.getString("modules.destinations.header_default_text")
            selectedContentTitle.setBackgroundColor(theme.getColor("modules.destinations.header_background_color"))
            pageBundleId = theme.getString("modules.destinations.default_page_bundle")
            buttonLabel = theme.getString("modules.destinations.action_button_default")
            buttonEnabled = true
        }
        actionButton.text = buttonLabel
        actionButton.isEnabled = buttonEnabled
        actionButton.alpha = if (buttonEnabled) 1.0f else 0.5f
        // A "place" bundle with this id is preferred; a "page" bundle is the fallback, and if
        // neither exists the web view keeps whatever it showed before.
        val placePage =
            LanbeTroBundleManager.getBundle(
                ctx,
                pageBundleId,
                "PageBundles",
                "place",
                PageBundle::class.java
            )
        if (placePage != null) {
            loadPage(placePage)
        } else {
            val defaultPage =
                LanbeTroBundleManager.getBundle(
                    ctx,
                    pageBundleId,
                    "PageBundles",
                    "page",
                    PageBundle::class.java
                )
            if (defaultPage != null) {
                loadPage(defaultPage)
            }
        }
    }

    private fun loadPage(pageBundle: PageBundle) {
        // Returns without loading if the fragment is no longer attached.
        val ctx = context ?: return
        val act = activity ?: return
        WebUtil.loadPageBundle(
            ctx,
            webView,
            PageWebViewClient(ctx, act, webView),
            WebChromeClient(),
            pageBundle
        )
    }

    // ****** Map setup ********

    private fun setupMap(savedInstanceState: Bundle?) {
        mapView =
            childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        // The child map fragment is driven by direct onCreate and onResume calls, passing this
        // fragment's saved state.
        mapView.onCreate(savedInstanceState)
        mapView.onResume()
        mapView.getMapAsync { gMap ->
            map = gMap
            // Markers and camera bounds wait for the map-loaded callback; newLatLngBounds with
            // padding needs the map view to have been laid out.
            map.setOnMapLoadedCallback {
                populateMap()
                zoomToShowAllDestinations()
            }
            map.setOnMarkerClickListener { marker -> markerTapped(marker) }
            map.setOnMapClickListener { mapTapped() }
        }
    }

    private fun markerTapped(marker: Marker): Boolean {
        destinationSelected(markerMap[marker])
        // Returning false keeps the map's default marker behaviour, such as showing the info
        // window and centring on the pin.
        return false
    }

    private fun mapTapped() {
        destinationSelected(null)
    }

    private fun populateMap() {
        viewModel.destinations.forEach { destination ->
            addDestinationToMap(destination)
        }
    }

    private fun addDestinationToMap(destination: Destination) {
        val options = MarkerOptions()
            .position(LatLng(destination.latitude, destination.longitude))
            .title(destination.title)
            .icon(BitmapDescriptorFactory.fromResource(destination.pinId))
        // addMarker can return null; such a destination gets no entry, so it is neither tappable
        // nor counted in the zoom bounds.
        val marker = map.addMarker(options)
        if (marker != null) {
            markerMap[marker] = destination
        }
    }

    private fun zoomToShowAllDestinations() {
        // With fewer than two markers the camera is left as it is, because the bounds would
        // collapse to a single point.
        if (markerMap.size < 2) return
        val builder = LatLngBounds.builder()
        for (marker in markerMap.keys) builder.include(marker.position)
        val bounds = builder.build()
        // Index 0 exists because two or more markers imply destinations. The padding is sized from
        // the first destination's pin, so every pin is assumed to have a similar size.
        val padding = calculateLatLngBoundsPadding(viewModel.destinations[0].pinId)
        val update = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        map.moveCamera(update)
        // Restricts the camera target to the destinations' bounds, so panning cannot move far away
        // from them.
        map.setLatLngBoundsForCameraTarget(bounds)
    }

    /**
     * Converts the pin bitmap size using scaledDensity and triples the larger side. For a 60×90 px
     * pin at scaledDensity 3: 20 and 30, max 30, times 3 = 90.
     */
    private fun calculateLatLngBoundsPadding(resId: Int): Int {
        // If the fragment is detached, a fixed padding of 20 is used.
        val ctx = context ?: return 20
        val bitmap = BitmapFactory.decodeResource(ctx.resources, resId)
        val density = ctx.resources.displayMetrics.scaledDensity
        val width = bitmap.width / density
        val height = bitmap.height / density
        return (max(width, height) * 3).toInt()
    }

    /**
     * This layout must contain the txtSelectedContentTitle, webView, btnActionButton and mapView
     * ids looked up above.
     */
    override fun getContentLayout(): Int = R.layout.activity_destination_selector

}
