/*
 * Binds each grid cell to the BadgeGroup at its position. The theme's text colours are applied
 * only when a cell is inflated. After that, every bind sets the label, the count and the image,
 * because recycled cells keep whatever they showed before. The held-badge count comes from
 * CheckInManager for each group. The image is looked up again on every bind.
 */
package uk.co.lanbetro.core.adapters

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.io.File
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.theme.Theme

/**
 * Grid cells of badge groups: the group's badge image, its label and, unless disabled, how many of
 * its places the user holds the badge of ("2/5"). The image is the badge file when present, else
 * the drawable named by the group's image file name, else badge_default; circular crops it to a
 * circle.
 */
class BadgeGridAdapter(
    private val activity: Activity,
    private var badges: List<BadgeGroup>,
    private val disableCheckinCount: Boolean
) : BaseAdapter() {
    /**
     * One CheckInManager and one Theme are shared by all cells of this adapter.
     */
    private val checkInManager = CheckInManager(activity)
    private val theme = Theme.getInstance()
    private var circular = false

    /**
     * circular is read on each bind, so a change applies to cells bound afterwards.
     */
    fun setCircular(circular: Boolean) {
        this.circular = circular
    }

    /**
     * The caller calls notifyDataSetChanged afterwards.
     */
    fun setBadges(badges: List<BadgeGroup>) {
        this.badges = badges
    }

    override fun getCount(): Int = badges.size

    override fun getItem(position: Int): BadgeGroup = badges[position]

    /**
     * Ids are positions, so they change whenever the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView already has its colours, so theming runs only for fresh
        // inflations.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.item_badge_grid, parent, false).also {
            theme.applyColorToTextView("general.ui_screen_primary_text_color", it.findViewById(R.id.txt_badge_label))
            theme.applyColorToTextView("general.ui_screen_secondary_text_color", it.findViewById(R.id.txt_badge_count))
        }
        val group = badges[position]
        view.findViewById<TextView>(R.id.txt_badge_label).text = group.label

        val count = view.findViewById<TextView>(R.id.txt_badge_count)
        // Visibility is set in both branches because a recycled cell may arrive in either state.
        if (disableCheckinCount) {
            count.visibility = View.GONE
        } else {
            // For example, holding 2 badges in a group of 5 places shows "2/5".
            count.text = "${checkInManager.numberOfBadgesUserHasInBadgeGroup(group)}/${group.numberOfPlaces}"
            count.visibility = View.VISIBLE
        }

        showImage(group, view.findViewById(R.id.img_badge))
        return view
    }

    private fun showImage(group: BadgeGroup, imageView: ImageView) {
        val file = File(group.badgeImagePath)
        // If the file is missing or cannot be decoded, the next fallback is tried. getIdentifier
        // returns 0 when no drawable has the name, and takeIf then skips the decode.
        val bitmap = (if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null)
            ?: activity.resources.getIdentifier(group.imageFileName, "drawable", activity.packageName)
                .takeIf { it != 0 }?.let { BitmapFactory.decodeResource(activity.resources, it) }
            ?: BitmapFactory.decodeResource(activity.resources, R.drawable.badge_default)
        // The chain is null only when even badge_default cannot be decoded as a bitmap.
        // setImageResource can still show it.
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.badge_default)
        } else if (circular) {
            // The drawable is rounded to a circle over the bitmap, without changing the bitmap
            // itself.
            imageView.setImageDrawable(RoundedBitmapDrawableFactory.create(activity.resources, bitmap).apply { isCircular = true })
        } else {
            imageView.setImageBitmap(bitmap)
        }
    }
}
