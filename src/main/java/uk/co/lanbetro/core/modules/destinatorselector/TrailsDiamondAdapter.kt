/*
 * Shows trails as RecyclerView cards with a diamond or pentagon badge. Each holder is styled once
 * with theme fonts and colours when it is created. Each bind fills in the trail's text, resets the
 * colours and then re-applies per-tag section colours from the theme. When the theme's card
 * variant is "pentagon", the badge shape changes at creation and a light or dark waypoint icon is
 * chosen at bind time from the badge colour's brightness.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.trails.DiamondView
import uk.co.lanbetro.core.modules.trails.DiamondViewShape

class TrailsDiamondAdapter(
    trails: List<TrailBundle>
) : BaseTrailsAdapter<TrailsDiamondAdapter.ViewHolder>(trails) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txtTitle)
        val summary: TextView = view.findViewById(R.id.txtSummary)
        val waypointCount: TextView = view.findViewById(R.id.txtWaypointCount)
        val distance: TextView = view.findViewById(R.id.txtDistance)
        val time: TextView = view.findViewById(R.id.txtTime)
        val diamond: DiamondView = view.findViewById(R.id.diamondView)
        val waypointIndicator: ImageView = view.findViewById(R.id.img_waypoint_indicator)
        /**
         * Captured from the inflated layout before any tag colour is applied, so every bind can
         * restore the layout's original text colours.
         */
        val waypointTextColors = waypointCount.textColors
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.trail_card_diamond, parent, false)
        val viewHolder = ViewHolder(view)
        viewHolder.run {
            title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
            theme.setFont("modules.trails.card_title_font", title)
            summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
            theme.setFont("modules.trails.card_detail_font", summary)
            theme.setFont("modules.trails.card_summary_font", summary)
            theme.setFont("modules.trails.card_detail_font", waypointCount)
            theme.setFont("modules.trails.card_detail_font", distance)
            theme.setFont("modules.trails.card_detail_font", time)
            // Both the key's presence and its value are checked, and any other variant keeps the
            // default diamond shape and padding.
            if (theme.has("modules.trails.card_variant") && theme.getString("modules.trails.card_variant") == "pentagon") {
                diamond.shape = DiamondViewShape.PENTAGON
                diamond.padding = 10f
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trail = trails[position]
        holder.title.text = trail.title
        holder.summary.text = trail.summary
        holder.waypointCount.text = trail.wayPoints.size.toString()
        holder.distance.text = trail.distance
        holder.time.text = trail.timeTaken
        // Recycled rows start from the plain colours again.
        holder.diamond.diamondColor = Color.WHITE
        listOf(holder.waypointCount, holder.distance, holder.time).forEach { it.setTextColor(holder.waypointTextColors) }
        // Tags are applied in order, so when several tags define a trail colour the last one wins.
        // Tags without section keys leave the white reset in place.
        trail.badgeGroups.forEach { tag ->
            val trailColor = "sections.$tag.trail_color"
            if (theme.has(trailColor))
                holder.diamond.diamondColor = theme.getColor(trailColor)
            val waypointFontColor = "sections.$tag.waypoint_font_color"
            if (theme.has(waypointFontColor)) {
                listOf(holder.waypointCount, holder.distance, holder.time).forEach { view ->
                    theme.applyColorToTextView(waypointFontColor, view)
                }
            }
        }
        if (theme.has("modules.trails.card_variant") && theme.getString("modules.trails.card_variant") == "pentagon") {
            // Color.valueOf needs API 26 (O), so older devices always get the dark icon.
            val brightness = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val color = Color.valueOf(holder.diamond.diamondColor)
                // The channels are floats from 0 to 1, weighted 299, 587 and 114 per thousand.
                // White gives 1.0 and so "dark", while pure blue gives 0.114 and so "light".
                val brightnessSum = (color.red() * 299) + (color.green() * 587) + (color.blue() * 114)
                val brightness = brightnessSum / 1000
                if (brightness >= 0.5) "dark" else "light"
            } else {
                "dark"
            }
            // Looks up the drawable named pentagon_dark or pentagon_light through the theme,
            // matching the brightness chosen above.
            holder.waypointIndicator.setImageResource(
                theme.getDrawableResourceFromFilename(
                    holder.waypointIndicator.context, "pentagon_$brightness"
                )
            )
        }
    }
}
