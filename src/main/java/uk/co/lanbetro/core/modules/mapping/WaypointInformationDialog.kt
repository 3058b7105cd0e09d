/*
 * Builds and shows an alert dialog for one trail waypoint, with OK, an optional show-place button
 * and an optional check-in button. The caller must set checkInAvailable before calling show,
 * because show reads it while the buttons are built. The listener is read only when a button is
 * tapped, so it can still be set or changed after show. The distance line comes from
 * WaypointCalculator and is hidden when that returns null.
 */
package uk.co.lanbetro.core.modules.mapping

import android.app.Activity
import android.location.Location
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

/**
 * Information about one waypoint of a trail: its title, the distance along the trail from the
 * user, and its description. It offers to open the linked place and, when allowed, to check in.
 */
class WaypointInformationDialog(
    private val activity: Activity?,
    private val root: ViewGroup?,
    private val title: String,
    private val description: String?,
    private val place: PageBundle?,
    private val trail: TrailBundle,
    private val lastLocation: Location?,
    private val waypointIndex: Int
) {
    interface WaypointInformationDialogListener {
        fun onShowLinkedPlace(bundle: PageBundle)
        fun onCheckInToPlace(bundle: PageBundle)
    }

    /**
     * Null means the show-place and check-in buttons still close the dialog but notify nobody.
     */
    var listener: WaypointInformationDialogListener? = null
    /**
     * Read once inside show; changing it afterwards has no effect on a dialog already shown.
     */
    var checkInAvailable = false

    fun show() {
        val activity = activity ?: return
        // Showing a dialog from a finishing activity can fail, so nothing is shown.
        if (activity.isFinishing) return
        val theme = Theme.getInstance()

        // Inflated against root only for layout parameters and not attached, because the dialog
        // takes the view through setView.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_waypoint_information, root, false)
        val titleView = view.findViewById<TextView>(R.id.txt_waypoint_dialog_title)
        val distanceView = view.findViewById<TextView>(R.id.txt_waypoint_dialog_distance)
        val descriptionView = view.findViewById<TextView>(R.id.txt_waypoint_dialog_body)

        titleView.text = title
        theme.setFont("modules.trails.waypoint_dialog_title_font", titleView)

        val distance = WaypointCalculator().distanceAsString(activity, trail, lastLocation, waypointIndex)
        // A null distance hides the line rather than leaving an empty gap.
        if (distance == null) {
            distanceView.visibility = View.GONE
        } else {
            distanceView.text = distance
        }

        // Both null and empty descriptions hide the body.
        if (description.isNullOrEmpty()) {
            descriptionView.visibility = View.GONE
        } else {
            // FROM_HTML_MODE_LEGACY exists only from API 24 (N); older devices use the
            // one-argument form.
            descriptionView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)
            else Html.fromHtml(description)
            theme.setFont("modules.trails.waypoint_dialog_body_font", descriptionView)
        }

        val builder = AlertDialog.Builder(activity)
            .setView(view)
            .setNegativeButton(Localiser.stringForIdentifier("BaseOK"), null)

        val linkedPlace = place
        // Without a linked place only OK is offered, whatever checkInAvailable says.
        if (linkedPlace != null) {
            builder.setNeutralButton(activity.getString(R.string.waypoint_show_place)) { _, _ ->
                listener?.onShowLinkedPlace(linkedPlace)
            }
            // Check-in needs both a linked place and the caller's permission flag.
            if (checkInAvailable) {
                builder.setPositiveButton(activity.getString(R.string.waypoint_check_in)) { _, _ ->
                    listener?.onCheckInToPlace(linkedPlace)
                }
            }
        }
        builder.show()
    }
}
