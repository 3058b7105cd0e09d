/*
 * Binds list rows to places. The list is swapped through updatePlaces, which also refreshes the
 * rows. The reference location is set separately, does not refresh, and is read on each bind. Text
 * styling happens once per inflated row. Title, distance and badge are set on every bind because
 * recycled rows keep old values. A null list at construction means no rows.
 */
package uk.co.lanbetro.core.adapters

import android.app.Activity
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.SDImageLoader
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.theme.Theme

/**
 * Rows of places with their badge, title and, when a reference location is known and the theme
 * allows it, the distance. The list passed in is kept (not copied), so sorting it in place shows
 * on the next notifyDataSetChanged.
 */
class PlacesListAdapter(private val activity: Activity, places: MutableList<PageBundle>?) : BaseAdapter() {
    /**
     * A null list becomes an empty one, so getCount returns 0 instead of failing.
     */
    private var places: List<PageBundle> = places ?: mutableListOf()
    private var referenceLocation: Location? = null
    private val imageLoader = SDImageLoader()
    private val theme = Theme.getInstance()

    /**
     * No notifyDataSetChanged here, so new distances show only on rows bound after this call.
     */
    fun setReferenceLocation(location: Location?) {
        referenceLocation = location
    }

    fun updatePlaces(places: List<PageBundle>) {
        this.places = places
        notifyDataSetChanged()
    }

    override fun getCount(): Int = places.size

    override fun getItem(position: Int): PageBundle = places[position]

    /**
     * Ids are positions, so they change after sorting or updatePlaces.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Colours and fonts are applied only to new inflations; a recycled row already has them.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.item_place_list, parent, false).also {
            theme.applyColorToTextView("general.ui_screen_primary_text_color", it.findViewById(R.id.txt_place_title))
            theme.setFont("general.ui_screen_primary_text_font", it.findViewById(R.id.txt_place_title))
            theme.applyColorToTextView("general.ui_screen_secondary_text_color", it.findViewById(R.id.txt_place_distance))
            theme.setFont("general.ui_screen_body_text_font", it.findViewById(R.id.txt_place_distance))
        }
        val place = places[position]
        view.findViewById<TextView>(R.id.txt_place_title).text = place.title

        val distanceView = view.findViewById<TextView>(R.id.txt_place_distance)
        // The property is copied into a local val so the null check below can smart-cast it.
        val location = referenceLocation
        // Distance is hidden when there is no location yet or when the theme turns it off, and
        // shown again otherwise, because recycled rows keep their last state.
        if (location == null || theme.getBoolean("modules.places.disable_show_distance")) {
            distanceView.visibility = View.GONE
        } else {
            distanceView.text = place.getDistanceFromString(activity, location)
            distanceView.visibility = View.VISIBLE
        }

        val badge = view.findViewById<ImageView>(R.id.img_place_badge)
        val badgePath = place.badgePath
        // A missing file skips the loader. An existing file that fails to decode still ends in
        // missing_icon through the loader's placeholder.
        if (badgePath != null && badgePath.exists()) {
            imageLoader.load(badgePath.absolutePath, badge, R.drawable.missing_icon)
        } else {
            badge.setImageResource(R.drawable.missing_icon)
        }
        return view
    }
}
