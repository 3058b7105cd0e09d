/*
 * Renders each trail as a card with an optional image, a title and an optional summary line.
 * Colours, fonts, the card border and whether the summary shows are applied once per holder in
 * onCreateViewHolder, while onBindViewHolder fills in per-trail content. The summary row appears
 * only when a summaryGenerator is supplied, and that choice holds for the adapter's whole
 * lifetime.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import java.io.File

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.SDImageLoader
import uk.co.lanbetro.core.model.TrailBundle

class TrailsSplitListAdapter(
    trails: List<TrailBundle>,
    private val summaryGenerator: ((trail: TrailBundle) -> String)? = null
) : BaseTrailsAdapter<TrailsSplitListAdapter.ViewHolder>(trails) {

    private val imageLoader = SDImageLoader()
    /**
     * Read once when the adapter is built and reused for every card created afterwards.
     */
    private val borderColor = theme.getColor("modules.trails.card_border")

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: MaterialCardView = view.findViewById(R.id.card)
        val image: ImageView = view.findViewById(R.id.img_trail)
        val title: TextView = view.findViewById(R.id.txt_title)
        val summary: TextView = view.findViewById(R.id.txt_summary)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.trail_card_split, parent, false)
        val viewHolder = ViewHolder(view)

        viewHolder.title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
        // The trail-specific title font is optional, so the general heading font is the fallback.
        if (theme.has("modules.trails.card_title_font")) {
            theme.setFont("modules.trails.card_title_font", viewHolder.title)
        } else {
            theme.setFont("general.ui_screen_heading_text_font", viewHolder.title)
        }

        // Hiding the summary here is enough because onBindViewHolder never writes summary text
        // when there is no generator.
        if (summaryGenerator == null) {
            viewHolder.summary.visibility = View.GONE
        } else {
            viewHolder.summary.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
            theme.setFont("general.ui_screen_body_text_font", viewHolder.summary)
        }

        viewHolder.card.apply {
            strokeColor = borderColor
            strokeWidth = theme.dpToPixels(context, 2)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val thisTrail = trails[position]

        // Use the named banner image if there is one, otherwise the first image
        val imagePath: File? = thisTrail.imagePaths.firstOrNull { image ->
            thisTrail.bannerImageName?.let { image.endsWith(it) } != false
        }
        // If bannerImageName is null, the let yields null, null != false is true, and the first
        // path wins. Otherwise only a path ending with that name matches, so with name "b.jpg" and
        // paths [a.jpg, c.jpg] imagePath is null and the image is hidden.
        if (imagePath != null && imagePath.exists()) {
            holder.image.visibility = View.VISIBLE
            imageLoader.load(imagePath.absolutePath, holder.image, 0)
        } else {
            // Visibility is set in both branches because a recycled holder may still be hidden or
            // visible from an earlier trail.
            holder.image.visibility = View.GONE
        }

        holder.title.text = thisTrail.title
        summaryGenerator?.let { holder.summary.text = it(thisTrail) }
    }
}
