/*
 * Shows pins and tracks on a Google map hosted in a SupportMapFragment, and keeps the map's style
 * and zoom limits in line with the theme. The map arrives asynchronously in setupMap, and most
 * methods do nothing until it has. A bounds fit requested before then is stored and replayed once
 * the map has loaded. After each fit, a MapRotationHelper is rebuilt, and the toolbar callbacks
 * read from it or forward to it. In offline-tile style, every camera move rechecks the zoom and
 * swaps between offline tiles and the normal map at the offline maximum zoom.
 */
package uk.co.lanbetro.core.modules.mapping

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.abs
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.theme.Theme

/**
 * Construction starts the async map request, so the map is still null when the constructor
 * returns.
 */
class NuMapController(context: Context, mapFragment: SupportMapFragment, private val listener: NuMapControllerListener) : MapRotationListener, MapToolbarListener {
    /**
     * Assigning pins or tracks does not redraw anything; the change shows only on the next reload.
     */
    var pins: List<NuPin> = emptyList()
    /**
     * Holds a bounds fit requested while the map was null; doPendingAnimateMap replays it when the
     * map loads.
     */
    private var pendingCoordinates: List<LatLng>? = null
    /**
     * The last fit padding, stored even while the map is null; resetMapZoom does nothing while it
     * is null.
     */
    private var lastAnimatePadding: Int? = null
    var tracks: List<NuTrack> = emptyList()
    private val context: Context = context.applicationContext

    private val offlineTiles: OfflineTiles
    private var mapStyle: NuMapStyle? = null
    /**
     * Zoom limits read from the theme in setupMap; updateZoom does nothing unless minZoom, maxZoom
     * and maxOfflineZoom are all set.
     */
    private var maxZoom: Float? = null
    private var maxOfflineZoom: Float? = null
    private var minZoom: Float? = null
    private var minOfflineZoom: Float? = null
    /**
     * Null until the first successful fit, so the toolbar queries below return false before then.
     */
    private var rotationHelper: MapRotationHelper? = null
    private val theme: Theme
    private var map: GoogleMap? = null

    init {
        this.offlineTiles = OfflineTiles()
        this.theme = Theme.getInstance()
        this.setupMap(mapFragment)
    }

    fun onResume() {
        rotationHelper?.startUpdating()
    }

    fun onPause() {
        rotationHelper?.stopUpdating()
    }

    @SuppressLint("MissingPermission")
    fun reload() {
        val map = this.map ?: return
        map.clear()
        // clear() also drops the tile overlay, so offlineTiles is told before the style is applied
        // again.
        offlineTiles.tilesRemoved()
        updatePins()
        updateTracks()
        // Applying the style again re-adds the offline tiles when that style is active.
        mapStyle?.let { setMapStyle(it, context) }
        // Only pins whose data is a PageBundle are passed to the rotation helper.
        rotationHelper?.usePlacesToTrack(pins.mapNotNull { it.data as? PageBundle }, null)
    }

    fun animateMapToCoordinate(coordinate: LatLng) {
        map?.animateCamera(CameraUpdateFactory.newLatLng(coordinate))
    }

    //	-------------------------------------------------------------------------------------------------
    // pragma mark - Map zoom
    //	-------------------------------------------------------------------------------------------------
    @SuppressLint("MissingPermission")
    fun animateMapToShowCoordinates(coordinates: List<LatLng>, padding: Int, animate: Boolean) {
        this.lastAnimatePadding = padding
        if (map == null) {
            this.pendingCoordinates = coordinates
            return
        } else {
            this.pendingCoordinates = null
        }

        // An empty list changes no camera and leaves the rotation helper as it is.
        val update = cameraUpdateForCoordinates(coordinates, padding) ?: return
        // Once the camera has settled, start tracking rotation/centering on the map
        val onFinishCallback = {
            if (map != null) {
                rotationHelper?.stopUpdating()
                // The old helper is stopped before it is replaced, so only one helper is ever
                // updating.
                rotationHelper = MapRotationHelper(map!!, context, this@NuMapController)
                rotationHelper?.startUpdating()
            } else {
                null
            }
        }
        if (animate) {
            map?.animateCamera(update, object : GoogleMap.CancelableCallback {
                override fun onFinish() {
                    onFinishCallback()
                }

                // A cancelled animation keeps the existing helper.
                override fun onCancel() {
                }
            })
        } else {
            map?.moveCamera(update)
            onFinishCallback()
        }
    }

    private fun cameraUpdateForCoordinates(coordinates: List<LatLng>, padding: Int): CameraUpdate? {
        if (coordinates.isEmpty()) {
            return null
        }
        // For example, (51,0) and (52,1) give a southwest corner of (51,0) and a northeast corner
        // of (52,1), fitted inside padding pixels.
        val builder = LatLngBounds.builder()
        for (coordinate in coordinates) {
            builder.include(coordinate)
        }
        return CameraUpdateFactory.newLatLngBounds(builder.build(), padding)
    }

    //	-------------------------------------------------------------------------------------------------
    // pragma mark - Map style
    //	-------------------------------------------------------------------------------------------------
    @SuppressLint("MissingPermission")
    private fun setMapStyle(style: NuMapStyle, currentContext: Context?) {
        mapStyle = style
        map?.apply { mapType = when (style) {
            NuMapStyle.OFFLINE_TILES, NuMapStyle.NONE -> GoogleMap.MAP_TYPE_NONE
            NuMapStyle.STREETS -> GoogleMap.MAP_TYPE_NORMAL
            NuMapStyle.SATELLITE -> GoogleMap.MAP_TYPE_SATELLITE
        }}
        if (style == NuMapStyle.OFFLINE_TILES) {
            map?.apply {
                // A null caller context falls back to the application context.
                offlineTiles.showTiles(currentContext ?: context, this)
                mapType = GoogleMap.MAP_TYPE_NONE
            }
        } else {
            offlineTiles.hideTiles()
        }
        // The zoom limits depend on the style, so they are refreshed after every change.
        updateZoom()
    }

    fun setZoom(minZoom: Float?, maxZoom: Float?) {
        // If either limit is null, the current preferences stay in place.
        if (minZoom != null && maxZoom != null) {
            map?.setMinZoomPreference(minZoom)
            map?.setMaxZoomPreference(maxZoom)
        }
    }

    fun updateZoom() {
        val min = minZoom ?: return
        val max = maxZoom ?: return
        val offlineMax = maxOfflineZoom ?: return
        val map = map ?: return
        val currentZoom = map.cameraPosition.zoom
        if (mapStyle == NuMapStyle.OFFLINE_TILES) {
            // Beyond the offline tile zoom range fall back to the normal map, and back again when zooming out
            if ((abs(currentZoom - offlineMax) <= 0.01 || currentZoom > offlineMax) && map.mapType != GoogleMap.MAP_TYPE_NORMAL) {
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                offlineTiles.hideTiles()
                // The normal limits let the user zoom beyond the offline range.
                setZoom(min, max)
                Toast.makeText(context, Localiser.stringForIdentifier("MapOfflineNotAvailable")!!, Toast.LENGTH_SHORT).show()
            } else if (map.mapType == GoogleMap.MAP_TYPE_NORMAL && currentZoom < offlineMax - 0.01) {
                map.mapType = GoogleMap.MAP_TYPE_NONE
                offlineTiles.showTiles(context, map)
                // While tiles show, zoom is clamped to the offline range; this does nothing if
                // minOfflineZoom is null.
                setZoom(minOfflineZoom, offlineMax)
            }
        } else {
            setZoom(min, max)
        }
    }

    private fun doPendingAnimateMap(animate: Boolean) {
        val p = lastAnimatePadding
        val c = pendingCoordinates
        if (p != null && c != null) {
            animateMapToShowCoordinates(c, p, animate)
        } else {
            // Without a stored padding, the pending fit is dropped.
            pendingCoordinates = null
        }
    }


    //	-------------------------------------------------------------------------------------------------
    // pragma mark - Pins
    //	-------------------------------------------------------------------------------------------------
    private fun updatePins() {
        // Old markers are not removed here; this relies on reload clearing the map first.
        for (pin in pins) {
            val markerOptions = MarkerOptions()
                .position(pin.coordinate)
                .zIndex(pin.zIndex)
                .snippet(pin.tag)
                .title(pin.label)
                .icon(pin.image)
                .anchor(pin.anchor.first, pin.anchor.second)
            val marker = map?.addMarker(markerOptions)
            // The tag lets the marker click listener get back to the pin.
            marker?.tag = pin
        }
    }

    private fun updateTracks() {

        for (track in tracks.filter { it.coordinates.isNotEmpty() }) {
            val polyOptions = PolylineOptions()
            polyOptions.zIndex(track.zIndex)
            for (point in track.coordinates) {
                polyOptions.add(point)
            }
            // The width is truncated to whole dp before conversion, so 2.5 becomes 2.
            polyOptions.width(Theme.getInstance().dpToPixels(context, track.width.toInt()).toFloat())
            polyOptions.color(track.color)
            // Segments follow great circles, not straight screen lines.
            polyOptions.geodesic(true)
            map?.addPolyline(polyOptions)
        }
    }

    private fun setupMap(mapFragment: SupportMapFragment) {
        minZoom = theme.getFloat("modules.map.zoom_min")
        maxZoom = theme.getFloat("modules.map.zoom_max")
        // The offline limits fall back to the normal ones when the theme omits them.
        minOfflineZoom = if (theme.has("modules.map.zoom_offline_min")) theme.getFloat("modules.map.zoom_offline_min") else minZoom
        maxOfflineZoom = if (theme.has("modules.map.zoom_offline_max")) theme.getFloat("modules.map.zoom_offline_max") else maxZoom

        mapFragment.getMapAsync {
            this.map = it

            it.uiSettings.isMyLocationButtonEnabled = false
            it.setOnMarkerClickListener { marker ->
                val pin = marker.tag as? NuPin
                if (pin != null) {
                    listener.pinTapped(pin)
                    // Returning true consumes the tap, so the map's default marker handling is
                    // skipped; false lets it run.
                    true
                } else {
                    false
                }
            }
            it.setOnMapClickListener { coordinate -> listener.mapTapped(coordinate) }
            // Every camera move rechecks the offline zoom switch.
            it.setOnCameraMoveListener { updateZoom() }
            // The deferred fit is replayed without animation.
            it.setOnMapLoadedCallback { doPendingAnimateMap(false) }
            // This needs location permission; the permission lint warning is suppressed on reload
            // and not checked here.
            it.isMyLocationEnabled = true

            setDefaultMapStyle()
            setZoom(minZoom, maxZoom)
            // reload draws the pins and tracks and applies the style again.
            reload()
        }
    }

    fun setDefaultMapStyle() {
        val types = theme.getList("modules.map.map_types", String::class.java)
        // Only the first listed type counts; "streets", an unknown value or an empty list leaves
        // the style unset.
        when (types?.getOrNull(0)) {
            "offline_tiles" -> setMapStyle(NuMapStyle.OFFLINE_TILES, null)
            "satellite" -> setMapStyle(NuMapStyle.SATELLITE, null)
        }
    }

    override fun currentMapStyle(): MapLayerStyle {
        // A visible tile overlay reports OFFLINE; a null or NONE style reports STREET.
        if (this.offlineTiles.isVisible) {
            return MapLayerStyle.OFFLINE
        }
        return when (mapStyle) {
            NuMapStyle.SATELLITE -> MapLayerStyle.SATELLITE
            NuMapStyle.OFFLINE_TILES -> MapLayerStyle.OFFLINE
            else -> MapLayerStyle.STREET
        }
    }

    override fun mapStyleChanged(style: MapLayerStyle, callerContext: Context?) {
        when (style) {
            MapLayerStyle.SATELLITE -> setMapStyle(NuMapStyle.SATELLITE, callerContext)
            MapLayerStyle.STREET -> setMapStyle(NuMapStyle.STREETS, callerContext)
            MapLayerStyle.OFFLINE -> setMapStyle(NuMapStyle.OFFLINE_TILES, callerContext)
        }
    }

    override fun toolbarShowFilter() {
        // not relevant here
    }

    override fun setAutoCentering(enabled: Boolean) {
        rotationHelper?.setCenteringEnabled(enabled)
    }

    override fun setAutoRotation(enabled: Boolean) {
        rotationHelper?.setRotationEnabled(enabled)
    }

    override fun resetMapZoom() {
        // Refits to every pin, but only once a fit has stored a padding.
        lastAnimatePadding?.let { padding ->
            animateMapToShowCoordinates(pins.map { it.coordinate }, padding, true)
        }
    }

    override fun isAutoCenteringEnabled(): Boolean {
        return rotationHelper?.isAutoCenteringEnabled() ?: false
    }

    override fun isAutoCenteringUnavailable(): Boolean {
        // Unavailable only when a helper exists and reports the location is not near a known
        // location.
        return rotationHelper?.let { !it.isLocationNearEnoughToKnownLocation() } ?: false
    }

    override fun isAutoRotationEnabled(): Boolean {
        return rotationHelper?.isAutoRotationEnabled() ?: false
    }

    override fun requestAutoCenteringDisabled() {
        rotationHelper?.setCenteringEnabled(false)
    }

    override fun rotationDisabledAsUserTooFarAway() {
    }

    override fun handleCustomAction(actionName: String) {
        listener.handleCustomAction(actionName)
    }
}
