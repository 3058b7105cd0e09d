/*
 * Turns a list of MapListRowData into RecyclerView rows. Each row uses either a section-heading
 * layout or the standard item layout, chosen by the ordinal of the row's type. Theme colours,
 * fonts and the trail's secondary colour are applied once per holder in onCreateViewHolder.
 * onBindViewHolder only sets text, bitmaps and visibility. reloadRows swaps in a new list and asks
 * for a full rebind.
 */
package uk.co.lanbetro.core.modules.mapping

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

/**
 * rows is public and mutable because the controller's click handler reads it to map a tapped
 * position back to its row.
 */
class MapListAdapter(var rows: List<MapListRowData>, val trail: TrailBundle) : RecyclerView.Adapter<MapListAdapter.ViewHolder>() {

    fun reloadRows(rows: List<MapListRowData>) {
        this.rows = rows
        notifyDataSetChanged()
    }

    /**
     * Only titleLabel is required, and the !! throws if a layout lacks txt_title. The other views
     * are null when the inflated layout has no such view, and they are skipped.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val heroImageView: ImageView? = view.findViewById(R.id.img_hero)
        val titleLabel = view.findViewById<TextView>(R.id.txt_title)!!
        val descriptionLabel: TextView? = view.findViewById(R.id.txt_description)
        val heroLabel: TextView? = view.findViewById(R.id.txt_hero)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is the ordinal returned by getItemViewType, so every type other than
        // SECTION_HEADING uses item_map_list.
        val v: View = if (viewType == MapListRowType.SECTION_HEADING.ordinal) {
            val inflater = LayoutInflater.from(parent.context)
            inflater.inflate(R.layout.item_map_list_section, parent, false)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            inflater.inflate(R.layout.item_map_list, parent, false)
        }

        val theme = Theme.getInstance()
        val vh = ViewHolder(v)
        theme.applyColorToTextView("general.ui_screen_primary_text_color", vh.titleLabel)
        theme.setFont("general.ui_screen_primary_text_font", vh.titleLabel)
        if (vh.descriptionLabel != null) {
            theme.applyColorToTextView("general.ui_screen_secondary_text_color", vh.descriptionLabel)
            theme.setFont("general.ui_screen_body_text_font", vh.descriptionLabel)
        }
        if (vh.heroLabel != null) {
            // If parsing the trail's secondary colour throws for any reason, such as an
            // unrecognised string, the result becomes null. The hero label then takes the theme's
            // waypoint colour instead.
            val color = trail.secondaryColor.let {
                try {
                    Color.parseColor(it)
                } catch (ex: Exception) {
                    null
                }
            }
            if (color != null) {
                vh.heroLabel.setTextColor(color)
            } else {
                theme.applyColorToTextView("modules.map.trail_list_waypoint_color", vh.heroLabel)
            }
            theme.setFont("modules.map.trail_list_waypoint_font", vh.heroLabel)
        }

        return vh
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rowData = rows[position]
        holder.titleLabel.text = rowData.title

        // INVISIBLE keeps the image's layout space, so titles stay aligned when a row has no
        // bitmap. The labels below use GONE and collapse instead.
        if (rowData.image != null) {
            holder.heroImageView?.setImageBitmap(rowData.image)
            holder.heroImageView?.visibility = View.VISIBLE
        } else {
            holder.heroImageView?.visibility = View.INVISIBLE
        }

        // Holders are recycled, so both branches must set visibility. Otherwise a label hidden for
        // one row would stay hidden when the holder is reused for a row that has text.
        if (rowData.description != null) {
            holder.descriptionLabel?.let {
                it.text = rowData.description
                it.visibility = View.VISIBLE
            }
        } else {
            holder.descriptionLabel?.visibility = View.GONE
        }

        if (rowData.heroLabel != null) {
            holder.heroLabel?.let {
                it.text = rowData.heroLabel
                it.visibility = View.VISIBLE
            }
        } else {
            holder.heroLabel?.visibility = View.GONE
        }
    }

    /**
     * The enum ordinal is the contract with onCreateViewHolder, so reordering MapListRowType
     * entries changes nothing here but must stay consistent there.
     */
    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    override fun getItemCount() = rows.size
}
