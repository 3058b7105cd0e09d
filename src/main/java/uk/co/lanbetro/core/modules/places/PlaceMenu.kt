/*
 * Builds and shows a list dialog of actions for a place: open the active trail featuring it, show
 * it on the in-app map, or start navigation in Google Maps. Theme flags decide whether the trail
 * and directions entries appear, while the map entry is always added. Each entry pairs a localised
 * title with the action run when it is tapped.
 */
package uk.co.lanbetro.core.modules.places

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.theme.Theme

class PlaceMenu(private val context: Context) {

    private val theme = Theme.getInstance()

    fun show(place: PageBundle) {

        val items = ArrayList<PlaceMenuItem>()

        // The trail entry needs both this flag to be unset and the place to be linked to the
        // active trail.
        if (!theme.getBoolean("modules.map.disable_page_show_on_active_trail")) {
            val trailId = activeTrailIdFeaturingPlace(place)
            if (trailId != null) {
                items.add(PlaceMenuItem("PageShowOnActiveTrail") { showTrail(trailId) })
            }
        }
        items.add(PlaceMenuItem("PageShowLocationOnMap") { showLocationOnMap(place) })

        if (!theme.getBoolean("modules.map.hide_driving_directions")) {
            items.add(PlaceMenuItem("PageShowDirections") { showDrivingDirections(place) })
        }

        AlertDialog.Builder(context)
            .setItems(items.map { Localiser.stringForIdentifier(it.titleIdentifier) }.toTypedArray()) { _, which ->
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    // which is a position in items, so titles and actions stay aligned because
                    // both come from the same list in the same order.
                    items[which].onSelected()
                }
            }
            .show()
    }

    private fun showDrivingDirections(place: PageBundle) {
        // Locale.US keeps a dot as the decimal separator, so a latitude of 51.5 becomes 51.500000
        // rather than 51,500000.
        val navUri = "google.navigation:q=%f,%f".format(Locale.US, place.latitude, place.longitude)
        val uri = Uri.parse(navUri)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // With the package pinned, the intent resolves only to Google Maps; if that app is absent,
        // startActivity throws and the catch shows a message instead.
        intent.setPackage("com.google.android.apps.maps")
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AlertDialog.Builder(context)
                .setMessage(
                    Localiser.stringForIdentifier("place_google_maps_not_installed")
                )
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
                .show()
        }
    }

    private fun showLocationOnMap(place: PageBundle) {
        val intent = Intent(context, OnlineMapActivity::class.java)
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", place.bundleId)
        context.startActivity(intent)
    }

    private fun showTrail(trailId: String) {
        val intent = Intent(context, MainActivity::class.java)
        // MainActivity starts in a new task and any existing activities in that task are cleared.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("ROUTE_URL", "wt://trail/$trailId")
        intent.putExtra("SHOW_INTENT_FRAGMENT", true)
        context.startActivity(intent)
    }

    private fun activeTrailIdFeaturingPlace(place: PageBundle): String? {
        val completion = TrailCompletionManager(context)
        // A null result leaves the trail entry out of the menu.
        return if (completion.placeIDLinkedToActiveTrail(place.bundleId))
            completion.activeTrail()
        else
            null
    }
}
