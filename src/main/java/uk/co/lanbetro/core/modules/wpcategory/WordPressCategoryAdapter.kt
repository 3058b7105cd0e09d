/*
 * Binds WordPressCategoryItem rows into item_wp_category views. Each new holder is styled from the
 * theme once, and each bind sets the title, the subtitle and a thumbnail decoded from imagePath.
 * The adapter keeps the list reference it was given, so its size and rows follow the fragment's
 * changes once the adapter is notified.
 */
package uk.co.lanbetro.core.modules.wpcategory

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

/**
 * Rows follow the list passed in, which the fragment refills in place; taps are handled by the
 * fragment's touch listener.
 */
class WordPressCategoryAdapter(private val items: MutableList<WordPressCategoryItem>) :
    RecyclerView.Adapter<WordPressCategoryAdapter.ViewHolder>() {

    /**
     * Finds the row's views once, so binding does not search the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.img_thumbnail)
        val title: TextView = view.findViewById(R.id.item_name)
        val subtitle: TextView = view.findViewById(R.id.item_details)
        val disclosure: ImageView = view.findViewById(R.id.menu_disclosure)
        val divider: View = view.findViewById(R.id.menu_divider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wp_category, parent, false)
        val viewHolder = ViewHolder(view)

        // Styling here runs once per created view and recycled holders keep it, so
        // onBindViewHolder only sets content.
        val theme = Theme.getInstance()
        theme.applyColorToTextView("general.ui_screen_primary_text_color", viewHolder.title)
        theme.setFont("general.ui_screen_primary_text_font", viewHolder.title)
        theme.applyColorToTextView("general.ui_screen_secondary_text_color", viewHolder.subtitle)
        theme.setFont("general.ui_screen_body_text_font", viewHolder.subtitle)
        // The tint uses SRC_IN, so the disclosure icon keeps its shape and takes the accent
        // colour.
        theme.applyTintToImage("general.ui_accessory_tint_color", viewHolder.disclosure)
        theme.applyColorToView("general.ui_table_separator_color", viewHolder.divider)
        return viewHolder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.subtitle.text = item.subtitle
        // A missing or unreadable thumbnail hides the image, so the text starts at the edge.
        val bitmap = item.imagePath?.let { BitmapFactory.decodeFile(it) }
        // A null bitmap also clears the image that a recycled holder showed for an earlier row.
        holder.thumbnail.setImageBitmap(bitmap)
        holder.thumbnail.visibility = if (bitmap != null) View.VISIBLE else View.GONE
    }
}
