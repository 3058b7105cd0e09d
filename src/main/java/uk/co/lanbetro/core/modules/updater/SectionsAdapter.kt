/*
 * Lists the content sections as rows, each with an icon, a name and a checkbox. Ticking or
 * unticking a row adds or removes its section id in selectedSectionIds, which is the same set the
 * fragment reads when the download starts. Each checkbox's tag carries the section id of the row
 * it is currently bound to.
 */
package uk.co.lanbetro.core.modules.updater

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.R

/**
 * The three lists line up by position, and selectedSectionIds is shared with the caller rather
 * than copied.
 */
class SectionsAdapter(private val sectionIds: List<String>,
                      private val sectionNames: List<String>,
                      private val sectionIcons: List<String>,
                      val selectedSectionIds: MutableSet<String>) :
    RecyclerView.Adapter<SectionsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.imgIcon)
        val name: TextView = view.findViewById(R.id.txtSectionName)
        val checkbox: CheckBox = view.findViewById(R.id.chkSelected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_section, parent, false)
        val holder = ViewHolder(v)
        // The listener is attached once per holder and reads the id from the tag, because a
        // recycled holder is bound to different sections over time.
        holder.checkbox.setOnCheckedChangeListener { checkbox, checked ->
            if (checked) {
                selectedSectionIds.add(checkbox.tag as String)
            } else {
                selectedSectionIds.remove(checkbox.tag as String)
            }
        }
        return holder
    }

    override fun getItemCount() = sectionIds.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // If any of the lists has no entry for this position, the row is not bound.
        val sectionId = sectionIds.getOrNull(position) ?: return
        val sectionName = sectionNames.getOrNull(position) ?: return
        val icon = sectionIcons.getOrNull(position) ?: return
        // getIdentifier looks up a drawable by its name and returns 0 when no drawable has that
        // name.
        val resId = holder.name.context.resources.getIdentifier(icon, "drawable", holder.name.context.packageName)

        holder.name.text = sectionName
        // The tag is set before isChecked, so the listener fired during binding updates this row's
        // id; the value it sets already matches the set, so the add or remove changes nothing.
        holder.checkbox.tag = sectionId
        holder.checkbox.isChecked = selectedSectionIds.contains(sectionId)
        holder.icon.setImageResource(resId)
    }
}
