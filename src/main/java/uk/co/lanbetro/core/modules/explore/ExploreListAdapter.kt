/*
 * Shows waypoints as a RecyclerView list of titles, each with an optional status icon. Callers set
 * lastAudioStatus and currentPlaceId and then need rows to be rebound before the icons change,
 * because these fields are read only while a row is bound. Theme colour, font and tint are applied
 * once per view holder when it is created.
 */
package uk.co.lanbetro.core.modules.explore

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.audio.AudioServiceStatus
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.theme.Theme

class ExploreListAdapter(context: Context, val waypoints: List<WaypointPin>) : RecyclerView.Adapter<ExploreListAdapter.ViewHolder>() {
    var lastAudioStatus: AudioServiceStatus? = null
    var currentPlaceId: String? = null
    private val theme = Theme.getInstance()
    private val trailCompletionManager = TrailCompletionManager(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_explore_list, parent, false), theme)
    }

    override fun getItemCount(): Int {
        return waypoints.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An out-of-range position leaves the row as it was.
        val waypoint = waypoints.getOrNull(position) ?: return
        holder.titleLabel.text = waypoint.title

        // Priority is playing, then completed, then nearby, so a waypoint that is both playing and
        // completed shows the playing icon.
        val iconId: Int? = when {
            lastAudioStatus?.request?.bundleId == waypoint.identifier -> R.drawable.explore_list_playing
            trailCompletionManager.isPlaceCompletedForTrail(waypoint.identifier, waypoint.trailId) -> R.drawable.explore_completed
            currentPlaceId == waypoint.identifier -> R.drawable.explore_list_nearby
            else -> null
        }
        if (iconId != null) {
            holder.indicatorImage.setImageResource(iconId)
            holder.indicatorImage.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the icon's space, so titles stay aligned whether or not a row has an
            // icon.
            holder.indicatorImage.visibility = View.INVISIBLE
        }
    }

    class ViewHolder(itemView: View, theme: Theme) : RecyclerView.ViewHolder(itemView) {
        val indicatorImage: ImageView = itemView.findViewById(R.id.txt_waypoint_indicator)
        val titleLabel: TextView = itemView.findViewById(R.id.txt_waypoint_title)

        /**
         * Styling here runs once per holder, not on every bind, and recycled rows keep it.
         */
        init {
            theme.applyColorToTextView("general.ui_screen_body_text_color", titleLabel)
            theme.setFont("general.ui_screen_body_text_font", titleLabel)

            theme.applyTintToImage("general.ui_button_primary_normal_color", indicatorImage)
        }
    }
}
