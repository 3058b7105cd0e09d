/*
 * Builds map tracks, waypoint pins and place pins once from the given trails and places, then
 * serves filtered subsets of them and a bitmap for each pin. The filter is asked again on every
 * visible* call, so a change in its state shows on the next query without rebuilding anything. Pin
 * images are chosen from the style, the trail's completion state and the media library, with theme
 * drawables as the fallback. Pins are mapped back to their bundles by matching identifiers against
 * the two lists.
 */
package uk.co.lanbetro.core.modules.explore

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.location.Location

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng

import java.util.Locale

import uk.co.lanbetro.core.map.MapPinDrawable
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme

class ExploreDataSource(
    context: Context,
    private val trails: List<TrailBundle>,
    private val places: List<PageBundle>,
    private val filter: MapListFilter,
    private val style: MapStyle
) : MapListDataSource {
    private val theme = Theme.getInstance()
    private val trailCompletionManager = TrailCompletionManager(context)

    private val tracks: List<Track>
    private val waypointPins: List<WaypointPin>
    private val placePins: List<PlacePin>

    override fun visibleWaypointPins(): List<WaypointPin> = waypointPins.filter { filter.includeWaypointPin(it) }
    override fun visiblePlacePins(): List<PlacePin> {
        // Only waypoints that pass the filter suppress place pins, so a place whose waypoint is
        // filtered out can appear again as an ordinary place pin.
        val waypointPins = visibleWaypointPins()
        // Places already shown as a waypoint are not shown again as a place pin
        return placePins.filter { filter.includePlacePin(it) && waypointPins.none { waypoint -> waypoint.identifier == it.identifier } }
    }
    override fun visibleTracks(): List<Track> = tracks.filter { filter.includeTrack(it) }

    /**
     * Each trail gives one track plus its waypoint pins, which are built against the full place
     * list; place pins come from every place.
     */
    init {
        val factory = MapItemFactory()
        tracks = trails.map { factory.createTrack(it) }
        waypointPins = trails.flatMap { factory.createWaypointPins(it, places) }
        placePins = factory.createPlacePins(places)
    }

    // region MapListDataSource

    override fun imageForWaypointPin(context: Context, waypoint: WaypointPin): BitmapDescriptor? {
        // A waypoint whose trail is not in the list gets no image at all.
        val trail = trailBundle(waypoint) ?: return null
        val place = placeBundle(waypoint)
        val isCompleted: Boolean
        val imageFileName: String
        val numberStr: String
        // Three cases in order: the place's own pin image when the style asks for it and the place
        // exists; the completed image when the style has one and this place is completed for this
        // trail; otherwise the trail's media library name, then the style default, else null.
        if (style.usePlacePinImageForWaypoint && place != null) {
            val drawableResId = theme.getDrawableResourceFromFilename(context, place.pinName.lowercase(Locale.ROOT))
            // A zero resource id returns null rather than being passed to fromResource.
            if (drawableResId == 0) return null
            return BitmapDescriptorFactory.fromResource(drawableResId)
        } else if (style.completedWaypointPinImageName != null &&
                trailCompletionManager.isPlaceCompletedForTrail(waypoint.identifier, trail.bundleId)) {
            isCompleted = true
            imageFileName = style.completedWaypointPinImageName ?: return null
        } else {
            isCompleted = false
            imageFileName = trail.mediaLibraryWaypointPinName ?: style.waypointPinImageName ?: return null
        }
        // The label is one-based, so index 0 shows "1"; completed pins get an empty label unless
        // the theme flag turns numbers on.
        numberStr = if (isCompleted && !theme.getBoolean("modules.map.waypoint_enable_number_for_completed")) ""
            else String.format(Locale.UK, "%d", waypoint.index + 1)

        // A media library bitmap is preferred; otherwise the theme drawable is looked up by the
        // lowercased file name.
        var pinDrawable: Drawable = MediaLibrary.bitmapWithName(imageFileName, allowCache = true)?.let {
            MapPinDrawable(context, it, numberStr, false, 0)
        } ?: run {
            val drawableResId = theme.getDrawableResourceFromFilename(context, imageFileName.lowercase(Locale.ROOT))
            MapPinDrawable(context, drawableResId, numberStr, false, 0)
        }
        // The drawable is drawn at its intrinsic size into a bitmap, because the map marker needs
        // a BitmapDescriptor rather than a Drawable.
        val bitmap = Bitmap.createBitmap(pinDrawable.intrinsicWidth, pinDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        pinDrawable.setBounds(0, 0, canvas.width, canvas.height)
        pinDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    override fun imageForPlacePin(context: Context, place: PlacePin): BitmapDescriptor? {
        // A pin with no matching place falls back to the style's default place image.
        val placeBundle = placeBundle(place) ?: return BitmapDescriptorFactory.fromResource(
            theme.getDrawableResourceFromFilename(context, style.placePinImageName)
        )
        // Order of preference: media library pin, then the theme drawable for pinName if it
        // resolves to a non-zero id, then the style default.
        return MediaLibrary.bitmapDescriptorWithName(placeBundle.mediaLibraryPin, allowCache = true)
            ?: theme.getDrawableResourceFromFilename(context, placeBundle.pinName).takeIf{ it != 0 }?.let{ BitmapDescriptorFactory.fromResource(it) }
            ?: BitmapDescriptorFactory.fromResource(theme.getDrawableResourceFromFilename(context, style.placePinImageName))
    }

    override fun placeBundle(pin: Pin): PageBundle? {
        // With duplicate ids the first bundle in the list wins.
        return places.firstOrNull { it.bundleId == pin.identifier }
    }

    override fun trailBundle(pin: WaypointPin): TrailBundle? {
        return trails.firstOrNull { it.bundleId == pin.trailId }
    }

    override fun currentPlace(location: LatLng): PageBundle? {
        val loc = Location("fake").apply { latitude = location.latitude; longitude = location.longitude }
        // Sorting nearest first means the result is the nearest place inside its own
        // triggerRadius; e.g. A at 50 m with radius 30 and B at 80 m with radius 100 gives B.
        val sorted = places.sortedBy { it.getDistanceFrom(loc) }
        return sorted.firstOrNull { it.getDistanceFrom(loc) <= it.triggerRadius }
    }

    override fun primaryTrail(): TrailBundle? {
        return trails.firstOrNull()
    }
    // endregion
}
