/*
 * Draws trail data from the activity-scoped ExploreViewModel on a Google Map: place and waypoint
 * markers plus track polylines, with buttons to switch map type, centre on the user and refit the
 * trail. The map arrives asynchronously through getMapAsync, and until onMapReady stores it in
 * `map`, each drawing or camera path does nothing. loadMapObjects rebuilds all map contents at
 * once; it runs when the map becomes ready, on each resume, and on each trail-updated local
 * broadcast received while resumed. Each marker's tag holds its pin, so the click callbacks can
 * send waypoint taps and place info-window taps to the view model.
 */
package uk.co.lanbetro.core.modules.explore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.activityViewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class ExploreMapFragment : BaseFragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    override fun getContentLayout() = R.layout.fragment_explore_map

    private var map : GoogleMap? = null
    private val viewModel: ExploreViewModel by activityViewModels()
    /**
     * Built once per fragment instance from the theme; it supplies zoom limits, marker anchors,
     * z-indices, track width and the selectable layers.
     */
    private val mapStyle = MapStyle.fromTheme(Theme.getInstance())
    private val theme = Theme.getInstance()


    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        contentView ?: return

        // The layout must hold a SupportMapFragment with id mapview, or the cast throws;
        // onMapReady is called back on this fragment later.
        childFragmentManager.findFragmentById(R.id.mapview).let { it as SupportMapFragment }.let {
            it.getMapAsync(this)
        }

        val buttons = listOf(
            contentView.findViewById<ImageButton>(R.id.btn_change_map_type).also {
                it.setOnClickListener { changeMapType() }
            },
            contentView.findViewById<ImageButton>(R.id.btn_move_map_to_my_location).also {
                it.setOnClickListener { moveToUserLocation() }
            },
            contentView.findViewById<ImageButton>(R.id.btn_show_entire_trail).also {
                it.setOnClickListener { resetToShowTrail() }
            }
        )

        // Every button gets the same primary tint looked up by this theme key.
        buttons.forEach {
            theme.applyTintToImageButton("general.ui_button_primary_normal_color", it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Redrawing here picks up data that changed while paused, because the broadcast receiver
        // is only registered between onResume and onPause.
        loadMapObjects()
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(trailUpdatedReceiver, IntentFilter(TrailCompletionManager.TRAIL_UPDATED_BROADCAST)) }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering in onPause mirrors the registration in onResume, so the receiver is never
        // registered twice.
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(trailUpdatedReceiver) }
    }

    private val trailUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadMapObjects()
        }

    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap ?: return

        // Setup runs before drawing so zoom limits and click listeners are in place, and the
        // camera is framed only after the pins exist.
        setupMap(googleMap)
        loadMapObjects()
        initialZoom(googleMap)
    }

    private fun loadMapObjects() {
        // load pins and tracks into map
        map?.let {_map ->
            _map.clear()
            updatePins(_map)
            updateTrack(_map)
        }

    }

    private fun changeMapType() {
        val context = this.context ?: return
        // A title with no localised string falls back to its raw identifier, so the list always
        // has one entry per layer in the same order.
        val mapLayerTitles = mapStyle.layers.map { Localiser.stringForIdentifier(it.title) ?: it.title }

        val builder = AlertDialog.Builder(context)
        builder.setItems(mapLayerTitles.toTypedArray()) { _, index ->
            mapStyle.layers.getOrNull(index)?.let {
                changeVisibleMapLayers(it)
            }
        }.show()
    }

    private fun changeVisibleMapLayers(descriptor: MapLayerDescriptor) {
        // only one map type can be shown, so whichever layer comes last takes priority
        descriptor.layers.forEach {
            when (it) {
                MapLayer.NORMAL -> {
                    map ?: return@forEach
                    map?.mapType = GoogleMap.MAP_TYPE_NORMAL
                }
                MapLayer.SATELLITE -> {
                    map ?: return@forEach
                    map?.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
                else -> {}
            }
        }
    }

    private fun moveToUserLocation() {
        map?.let { _map ->
            getLastLocation()?.let {loc ->
                _map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(loc.latitude, loc.longitude)))
            }
        }
    }

    private fun resetToShowTrail() {
        map?.let {
            initialZoom(it)
        }
    }

    private fun setupMap(map: GoogleMap) {
        val context = this.context ?: return

        // The blue location dot is enabled only when both fine and coarse permission are already
        // granted; no permission is requested here.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.isMyLocationEnabled = true
        }

        map.let {
            it.uiSettings.isRotateGesturesEnabled = false
            it.uiSettings.isTiltGesturesEnabled = false
            it.uiSettings.isMyLocationButtonEnabled = false  // we have a button for that

            it.mapType = GoogleMap.MAP_TYPE_NORMAL

            // These bounds also cap how far the padded bounds fit in calcCameraPosition can zoom.
            it.setMinZoomPreference(mapStyle.minZoom)
            it.setMaxZoomPreference(mapStyle.maxZoom)
            it.setOnMarkerClickListener(this)
            it.setOnInfoWindowClickListener(this)
        }
    }

    private fun updatePins(map: GoogleMap) {
        val dataSource = viewModel.dataSource.value ?: return

        dataSource.visiblePlacePins().forEach {
            // The tag stores the pin itself, which onMarkerClick and onInfoWindowClick read back
            // to decide what was tapped.
            map.addMarker(createMarker(it))?.tag = it
        }
        dataSource.visibleWaypointPins().forEach {
            map.addMarker(createMarker(it))?.tag = it
        }

    }

    private fun updateTrack(map: GoogleMap) {
        val dataSource = viewModel.dataSource.value ?: return
        dataSource.visibleTracks().forEach {
            map.addPolyline(createTrack(it))
        }
    }

    private fun createMarker(placePin: PlacePin): MarkerOptions  {
        return MarkerOptions()
            .position(placePin.coordinate)
            .title(placePin.title)
            .icon(context?.let {
                viewModel.dataSource.value?.imageForPlacePin(it, placePin)
            })
            .anchor(mapStyle.placePinAnchor[0], mapStyle.placePinAnchor[1])
            .zIndex(mapStyle.placePinZIndex.toFloat())
    }

    private fun createMarker(waypointPin: WaypointPin): MarkerOptions  {
        return MarkerOptions()
            .position(waypointPin.coordinate)
            .title(waypointPin.title)
            .icon(context?.let {
                viewModel.dataSource.value?.imageForWaypointPin(it, waypointPin)
            })
            .anchor(mapStyle.waypointPinAnchor[0], mapStyle.waypointPinAnchor[1])
            .zIndex(mapStyle.waypointPinZIndex.toFloat())
    }

    private fun createTrack(track: Track): PolylineOptions {
        return PolylineOptions()
            .addAll(track.coordinates)
            .color(Color.parseColor("#${track.color}"))
            .zIndex(mapStyle.trackZIndex.toFloat())
            .width(mapStyle.trackWidth.toFloat())
    }

    private fun initialZoom(map: GoogleMap) {
        val dataSource = viewModel.dataSource.value ?: return

        // Only waypoint pins frame the view, so place pins outside the trail may lie off screen.
        val initialPins = dataSource.visibleWaypointPins()
        calcCameraPosition(initialPins)?.let {
            map.animateCamera(it)
        }
    }

    /**
     * calculates a CameraUpdate where the required set of pins are all visible
     *
     * every pin's coordinate is included in a LatLngBounds, which is shown with padding
     */
    private fun calcCameraPosition(pins: List<Pin>): CameraUpdate? {
        val context = this.context ?: return null

        // With no pins there are no bounds to build, so the camera is left unchanged.
        if (pins.isEmpty()) {
            return null // just return null if there are no pins on the map
        }

        val builder = LatLngBounds.builder()
        pins.forEach {
            builder.include(it.coordinate)
        }

        // The 100 dp padding is converted to pixels for this screen so pins near the edge are not
        // clipped.
        return CameraUpdateFactory.newLatLngBounds(builder.build(), theme.dpToPixels(context, 100))
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Returning true consumes the tap, so the default info window and camera move do not
        // happen for waypoints.
        if (marker.tag is WaypointPin) {
            viewModel.showInfo(marker.tag as WaypointPin)
            return true
        }

        // Returning false lets place pins show their default info window, whose tap then reaches
        // onInfoWindowClick.
        return false
    }

    override fun onInfoWindowClick(marker: Marker) {
        if (marker.tag is PlacePin) {
            viewModel.showInfo(marker.tag as PlacePin)
            // The info window is closed after the view model is asked to show details, so it is
            // not left open on the map.
            marker.hideInfoWindow()
        }
    }
}
