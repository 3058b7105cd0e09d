/*
 * Shows where a place sits within a trail and lets the user step to the neighbouring waypoint.
 * update records the trail and the waypoint index, shows or hides the bar, enables or dims the
 * buttons, and fills the label. previousStop and nextStop read the stored trail and index, load
 * the adjacent place's PageBundle, and pass it to the listener. Until update has run, trail is
 * null and both buttons do nothing. Styling and click handling are set up only when the theme
 * enables the bar.
 */
package uk.co.lanbetro.core.modules.richcontent

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

class WaypointBar(contentView: View, val listener: WaypointBarListener) {
    companion object {
        fun isEnabled() : Boolean {
            return Theme.getInstance().getBoolean("modules.page.show_place_bar")
        }
    }

    private val theme = Theme.getInstance()
    private var trail: TrailBundle? = null
    private var currentWaypointIndex = -1
    private val container: LinearLayout = contentView.findViewById(R.id.lyt_waypoint_bar)
    private val previousButton: ImageButton = contentView.findViewById(R.id.btn_waypoint_previous)
    private val nextButton: ImageButton = contentView.findViewById(R.id.btn_waypoint_next)
    private val stopTitle: TextView = contentView.findViewById(R.id.txt_waypoint_bar_stop)
    /**
     * Read once at construction; with no format in the theme, update never sets the label text.
     */
    private val labelFormat = when {
        Theme.getInstance().has("modules.page.place_bar_format") -> Theme.getInstance().getString("modules.page.place_bar_format")
        else -> null
    }

    init {
        if(isEnabled()) {
            theme.applyTintToImageButton("modules.page.place_bar_tint", previousButton)
            theme.applyTintToImageButton("modules.page.place_bar_tint", nextButton)
            theme.applyColorToTextView("modules.page.place_bar_font_color", stopTitle)
            theme.setFont("modules.page.place_bar_font", stopTitle)
            theme.applyColorToView("modules.page.place_bar_background_color", container)
            previousButton.setOnClickListener { _ -> previousStop(previousButton.context) }
            nextButton.setOnClickListener { _ -> nextStop(nextButton.context) }
        }
    }

    public fun show() {
        container.visibility = View.VISIBLE
    }

    public fun hide() {
        container.visibility = View.GONE
    }

    fun update(trail: TrailBundle, place: PageBundle) {
        // An index of -1 means the place is not a waypoint of this trail, and the bar is hidden.
        val index = trail.getWaypointIndexForLinkedPlace(place)
        val count = trail.wayPoints.size

        container.visibility = when(index) {
            -1 -> View.GONE
            else -> View.VISIBLE
        }

        if(index != -1) {
            // With 3 waypoints, index 0 disables only previous and index 2 disables only next.
            previousButton.isEnabled = index > 0
            nextButton.isEnabled = index + 1 < count
            labelFormat?.let {
                val placeNumber = "${index + 1}"
                val numberOfWaypoints = "$count"
                val title = place.title

                // With the format "{{place}} ({{index}}/{{count}})", title "Mill", index 1 and 4
                // waypoints, the label reads "Mill (2/4)".
                val finalTitle = it
                        .replace("{{place}}", title)
                        .replace("{{index}}", placeNumber)
                        .replace("{{count}}", numberOfWaypoints)

                stopTitle.text = finalTitle
            }

            listOf(previousButton, nextButton).forEach {
                // Disabled buttons are drawn at half opacity so that their state is visible.
                it.alpha = when(it.isEnabled) {
                    true -> 1.0f
                    false -> 0.5f
                }
            }

            // Trail colours override the theme colours only when the flag is set and both colours
            // exist. Color.parseColor throws on a string it cannot parse.
            if(theme.getBoolean("modules.trails.use_trail_color_for_waypoint_bar") && trail.primaryColor != null && trail.secondaryColor != null) {
                val secondaryColor = Color.parseColor(trail.secondaryColor)
                val primaryColor = Color.parseColor(trail.primaryColor)

                stopTitle.setTextColor(secondaryColor)
                container.setBackgroundColor(primaryColor)
            }
        }

        // Stored even when the index is -1, so later navigation works from whatever index update
        // last saw.
        this.currentWaypointIndex = index
        this.trail = trail
    }

    fun previousStop(context: Context) {
        val currentTrail = this.trail ?: return
        // A null place id ends the call quietly.
        val bundleId = currentTrail.getPlaceIdForWaypoint(this.currentWaypointIndex - 1) ?: return
        val bundle = LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "place", PageBundle::class.java)

        // Only a loaded PageBundle is forwarded; any other result is ignored.
        if(bundle != null && bundle is PageBundle) {
            this.listener.waypointUpdated(bundle)
        }
    }

    fun nextStop(context: Context) {
        val currentTrail = this.trail ?: return
        // Works the same way as previousStop, but one waypoint forward.
        val bundleId = currentTrail.getPlaceIdForWaypoint(this.currentWaypointIndex + 1) ?: return
        val bundle = LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "place", PageBundle::class.java)

        if(bundle != null && bundle is PageBundle) {
            this.listener.waypointUpdated(bundle)
        }
    }
}
