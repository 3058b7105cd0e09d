/*
 * Shows trail bundles as rows whose parts are switched on or off by constructor flags.
 * onCreateViewHolder applies theme colours and fonts, the flags and the optional border once per
 * row view. onBindViewHolder then fills in each trail's text and badge. Subclasses only choose
 * different flag values.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.SDImageLoader
import uk.co.lanbetro.core.model.TrailBundle

/**
 * The classic trail list: badge, title, "distance, time" and summary. The primary trail's title is
 * bold. The simple and icon lists are this list with parts left out.
 */
open class TrailsListAdapter(
    trails: List<TrailBundle>,
    private val primaryTrailId: String?,
    private val showImage: Boolean = true,
    private val showDetail: Boolean = true,
    private val showSummary: Boolean = true,
    private val imageBorder: Boolean = false
) : BaseTrailsAdapter<TrailsListAdapter.ViewHolder>(trails) {

    private val imageLoader = SDImageLoader()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.img_trail_icon)
        val title: TextView = view.findViewById(R.id.txt_trail_title)
        val detail: TextView = view.findViewById(R.id.txt_trail_detail)
        val summary: TextView = view.findViewById(R.id.txt_trail_summary)
    }

    /**
     * Styling and visibility depend only on the adapter's fixed flags, so they are set once here
     * rather than on every bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.trail_list_item, parent, false)
        val holder = ViewHolder(view)

        holder.title.setTextColor(theme.getColor("general.ui_screen_heading_text_color"))
        theme.setFont("modules.trails.card_title_font", holder.title)
        listOf(holder.detail, holder.summary).forEach {
            it.setTextColor(theme.getColor("general.ui_screen_body_text_color"))
            theme.setFont("modules.trails.card_detail_font", it)
        }

        holder.image.visibility = if (showImage) View.VISIBLE else View.GONE
        holder.detail.visibility = if (showDetail) View.VISIBLE else View.GONE
        holder.summary.visibility = if (showSummary) View.VISIBLE else View.GONE

        if (imageBorder) {
            // The padding equals the stroke width, so the 2dp border is drawn in the space around
            // the badge and does not cover it.
            val padding = theme.dpToPixels(parent.context, 2)
            holder.image.setPadding(padding, padding, padding, padding)
            holder.image.background = GradientDrawable().apply {
                setStroke(padding, theme.getColor("modules.trails.card_border"))
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val trail = trails[position]
        holder.title.text = trail.title
        // Both typefaces are set because a recycled holder would otherwise keep bold from an
        // earlier trail.
        holder.title.setTypeface(null, if (trail.bundleId == primaryTrailId) Typeface.BOLD else Typeface.NORMAL)
        // Nulls and empty strings are dropped before joining: distance "3 km" with timeTaken ""
        // gives "3 km", and both missing give an empty line.
        holder.detail.text = listOfNotNull(trail.distance, trail.timeTaken)
            .filter { it.isNotEmpty() }
            .joinToString(", ")
        // Summaries hold HTML (such as "<p>…</p>"); only the text is shown.
        holder.summary.text = HtmlCompat.fromHtml(trail.summary ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY).trim()

        // The badge is loaded only when the image is shown, so hidden images cost no loading.
        if (showImage) {
            val badge = trail.badgePath
            // A badge path whose file is missing falls back to the placeholder icon, which is also
            // what the loader is given as its fallback.
            if (badge != null && badge.exists()) {
                imageLoader.load(badge.absolutePath, holder.image, R.drawable.missing_icon)
            } else {
                holder.image.setImageResource(R.drawable.missing_icon)
            }
        }
    }
}
