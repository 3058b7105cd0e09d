/*
 * Shows each BadgeGroup as one row with its label and a localised count of its places. Rows are
 * styled from the shared Theme once, when a holder is created, and their text is filled in per
 * position on bind. The list is fixed at construction, and the item count follows its size.
 */
package uk.co.lanbetro.core.modules.tagslist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

class TagsListAdapter(private val tags: List<BadgeGroup>): RecyclerView.Adapter<TagsListAdapter.ViewHolder>() {

    /**
     * Looks up the four child views of tags_list_item once, so binding a recycled row does no
     * further lookups.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_name)
        val detail: TextView = view.findViewById(R.id.item_details)
        val disclosure: ImageView = view.findViewById(R.id.menu_disclosure)
        val divider: View = view.findViewById(R.id.menu_divider)
    }


    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): TagsListAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.tags_list_item, parent, false)
        val viewHolder = ViewHolder(view)

        // Styling does not depend on the item, so it is done here rather than in onBindViewHolder,
        // and recycled holders keep it.
        val theme = Theme.getInstance()
        theme.applyColorToTextView("general.ui_screen_primary_text_color", viewHolder.name)
        theme.setFont("general.ui_screen_primary_text_font", viewHolder.name)
        theme.applyColorToTextView("general.ui_screen_secondary_text_color", viewHolder.detail)
        theme.setFont("general.ui_screen_body_text_font", viewHolder.detail)
        theme.applyTintToImage("general.ui_accessory_tint_color", viewHolder.disclosure)
        theme.applyColorToView("general.ui_table_separator_color", viewHolder.divider)
        return viewHolder
    }


    override fun getItemCount(): Int {
        return tags.size
    }

    override fun onBindViewHolder(holder: TagsListAdapter.ViewHolder,
                                  position: Int) {
        val tag = tags[position]
        holder.name.text = tag.label
        // Only a count of exactly 1 uses the singular string as it is. Every other count, zero
        // included, goes through the plural format: for example, 3 places fills the pattern's
        // number slot with 3.
        if (tag.numberOfPlaces == 1) {
            holder.detail.text = Localiser.stringForIdentifier("TagsListNumberOfPlacesSingular")
        } else {
            // If the plural identifier yields null, the pattern "%d" is used instead, so the row
            // shows only the bare number.
            holder.detail.text =
                String.format(Localiser.stringForIdentifier("TagsListNumberOfPlacesPlural") ?: "%d", tag.numberOfPlaces)
        }
    }
}
