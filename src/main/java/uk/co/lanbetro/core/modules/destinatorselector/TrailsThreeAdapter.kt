/*
 * Renders each trail as a card with a badge image, a title, a detail line, a summary, optional
 * filter tags and an optional waypoint count. onCreateViewHolder applies theme styling and reads
 * the separator and waypoint settings into adapter fields. onBindViewHolder then uses those fields
 * with each trail's data. RecyclerView creates a holder before binding it, so those fields are
 * always set before any bind reads them.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.SDImageLoader
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

class TrailsThreeAdapter(trails: List<TrailBundle>) : BaseTrailsAdapter<TrailsThreeAdapter.ViewHolder>(trails) {

    private val imageLoader = SDImageLoader()
    /**
     * Read once per adapter, so every holder shows or hides tags the same way.
     */
    private val addFilterTags = Theme.getInstance().getBoolean("modules.trails.trail_filter_tags")
    private val tagPopulator = TrailFilterTagPopulator()
    /**
     * Reset from the theme each time a holder is created, and used by onBindViewHolder to join
     * distance and time.
     */
    private var trailDetailSeparator = ", "
    private var showWaypointCount = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: MaterialCardView = view.findViewById(R.id.lyt_trail_card)
        val heroImage: ImageView = view.findViewById(R.id.img_trail_hero)
        val title: TextView = view.findViewById(R.id.txt_trail_title)
        val detail: TextView = view.findViewById(R.id.txt_trail_detail)
        val summary: TextView = view.findViewById(R.id.txt_trail_summary)
        val tagsContainer: LinearLayout = view.findViewById(R.id.lyt_tags)
        val waypointTotalIndicator: ImageView = view.findViewById(R.id.img_waypoint_total_indicator)
        val waypointTotal: TextView = view.findViewById(R.id.txt_waypoint_total)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.trail_card_three, parent, false)
        val viewHolder = ViewHolder(view)

        viewHolder.title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
        theme.setFont("modules.trails.card_title_font", viewHolder.title)

        viewHolder.detail.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
        theme.setFont("modules.trails.card_detail_font", viewHolder.detail)

        viewHolder.summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
        theme.setFont("modules.trails.card_detail_font", viewHolder.summary)

        // Without this key, the card keeps the stroke it was given in the layout.
        if (theme.has("modules.trails.card_border")) {
            viewHolder.card.strokeColor = theme.getColor("modules.trails.card_border")
            viewHolder.card.strokeWidth = theme.dpToPixels(viewHolder.card.context, 2)
        }

        if (theme.has("modules.trails.detail_separator")) {
            trailDetailSeparator = theme.getString("modules.trails.detail_separator")
        }

        // Bind always writes the count text, so this visibility alone decides whether the count is
        // seen.
        showWaypointCount = theme.getBoolean("modules.trails.card_show_waypoint_total")
        if (showWaypointCount) {
            viewHolder.waypointTotal.visibility = View.VISIBLE
            viewHolder.waypointTotalIndicator.visibility = View.VISIBLE

            theme.setFont("modules.trails.card_waypoint_total_font", viewHolder.waypointTotal)
            theme.applyColorToTextView("modules.trails.card_waypoint_total_font_color", viewHolder.waypointTotal)
        } else {
            viewHolder.waypointTotal.visibility = View.GONE
            viewHolder.waypointTotalIndicator.visibility = View.GONE
        }

        // Bind also skips tag population when this is false, so the hidden container is never
        // filled.
        if (!addFilterTags) {
            viewHolder.tagsContainer.visibility = View.GONE
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val thisTrail = trails[position]
        holder.title.text = thisTrail.title
        // Null or empty parts are dropped before joining. Distance "3 km" with time "" gives "3
        // km", and both set gives "3 km, 1 hr" with the default separator.
        holder.detail.text = listOfNotNull(
            thisTrail.distance,
            thisTrail.timeTaken
        ).filter { it.isNotEmpty() }.joinToString(trailDetailSeparator)
        holder.summary.text = thisTrail.summary

        // missing_icon is both the loader's fallback and the image used when there is no badge
        // file, so a recycled holder never keeps an earlier trail's badge.
        if (thisTrail.badgePath != null && thisTrail.badgePath.exists()) {
            imageLoader.load(
                thisTrail.badgePath.absolutePath,
                holder.heroImage,
                R.drawable.missing_icon
            )
        } else {
            holder.heroImage.setImageResource(R.drawable.missing_icon)
        }

        if (addFilterTags) {
            // Tags are built from the title view's context for this trail and placed into the
            // holder's container.
            tagPopulator.populate(
                tagPopulator.filterTags(thisTrail, holder.title.context),
                holder.tagsContainer
            )
        }

        // Shows the number of waypoints, so a trail with five waypoints displays "5".
        holder.waypointTotal.text = thisTrail.wayPoints.size.toString()
    }
}
