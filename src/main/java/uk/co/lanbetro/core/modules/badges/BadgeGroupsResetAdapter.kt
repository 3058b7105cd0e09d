/*
 * Binds the reset screen's list of badge groups, one row each with an icon, a label and a
 * checkbox, and keeps selectedBadgeGroupIds in step with the checkboxes; that set is owned and
 * read by the caller. Each checkbox gets one listener when its holder is created. Binding stores
 * the row's group id in the checkbox tag so the listener knows which id to add or remove, and
 * updateListener is called after every change.
 */
package uk.co.lanbetro.core.modules.badges

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.activities.classes.SDImageLoader

class BadgeGroupsResetAdapter(
        private val context: Context,
        private val badgeGroups: List<BadgeGroup>,
        private val selectedBadgeGroupIds: MutableSet<String>,
        private val updateListener: () -> Unit
) : RecyclerView.Adapter<BadgeGroupsResetAdapter.ViewHolder>() {

    private val imageLoader = SDImageLoader()

    // creates the view holder for a badge group item
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_badge, parent, false)

        val vh = ViewHolder(v)

        // add listener to set selections
        vh.checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // The tag holds the id of the group currently bound, because holders are reused
                // across rows.
                selectedBadgeGroupIds.add(buttonView.tag as String)
            } else {
                selectedBadgeGroupIds.remove(buttonView.tag as String)
            }
            updateListener()
        }

        return vh
    }

    override fun getItemCount(): Int {
        return badgeGroups.size
    }

    // binds a badge group to a view holder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // An out-of-range position leaves the row unchanged.
        val badgeGroup = badgeGroups.getOrNull(position) ?: return

        // The icon is taken from a file at badgeImagePath if it exists, then from a drawable named
        // by imageFileName, then badge_default; getIdentifier returns 0 when no drawable has that
        // name.
        val imagePath = File(badgeGroup.badgeImagePath)
        if (imagePath.exists()) {
            imageLoader.load(imagePath.absolutePath, holder.icon, 0)
        } else {
            val resId = context.resources.getIdentifier(badgeGroup.imageFileName, "drawable", context.packageName)
            if (resId == 0) {
                holder.icon.setImageResource(R.drawable.badge_default)
            } else {
                holder.icon.setImageResource(resId)
            }
        }

        holder.name.text = badgeGroup.label

        // Listener is initialised onCreateViewHolder so set the tag to badge group id for later
        holder.checkbox.tag = badgeGroup.id

        // The tag is set first so that, when this changes a recycled box's state, the listener
        // updates the current group's id. Since the state comes from the set, that add or remove
        // leaves the set unchanged, but updateListener still runs.
        holder.checkbox.isChecked = selectedBadgeGroupIds.contains(badgeGroup.id)

    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.imgIcon)
        val name: TextView = v.findViewById(R.id.txtBadgeGroupName)
        val checkbox: CheckBox = v.findViewById(R.id.chkSelected)
    }
}
