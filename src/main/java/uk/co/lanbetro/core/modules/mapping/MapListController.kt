/*
 * Runs a map/list toggle for one trail. At construction it gathers the trail's relevant places,
 * draws a waypoint marker and attaches an empty adapter with a click handler to the RecyclerView.
 * It also styles the two segment buttons with the map selected. reloadData must then be called to
 * fill the list, and it can be called again whenever the location changes. The buttons switch
 * visibility between the list and otherViews and report each switch to the listener.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.location.Location
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme

/**
 * otherViews are the map-side views shown or hidden opposite the list, and null entries are
 * ignored.
 */
class MapListController(context: Context, private val recyclerView: RecyclerView, private val showMapButton: Button, private val showListButton: Button, private val otherViews: List<View?>, private val trail: TrailBundle, private val listener: MapControllerListener) {

    private val places: List<PageBundle>
    private var viewAdapter: MapListAdapter?
    private val viewManager: RecyclerView.LayoutManager

    /**
     * This is null when the trail's primary colour cannot be parsed, and waypoint rows then fall
     * back to a drawable resource.
     */
    private val waypointBitmap: Bitmap?
    
    companion object {
        // Draws a filled circle in the trail's primary colour on a square bitmap 32dp on each
        // side. An unparseable colour returns null rather than throwing.
        fun createWaypointBitmap(context: Context, trail: TrailBundle, theme: Theme): Bitmap? {
            val color = trail.primaryColor.let {
                try {
                    Color.parseColor(it)
                } catch (ex: Exception) {
                    null
                }
            }

            return if (color != null) {
                val d = ShapeDrawable(OvalShape())
                d.paint.color = color
                d.paint.style = Paint.Style.FILL

                val size = theme.dpToPixels(context, 32)
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // The bounds cover the whole canvas so the oval fills the bitmap edge to edge.
                d.setBounds(0, 0, canvas.width, canvas.height)
                d.draw(canvas)
                bitmap
            } else {
                null
            }
        }
    }

    init {
        val badgeGroups = trail.badgeGroups

        // Only use places from PageBundles that are relevant to this trail
        val waypointPlaceBundleIds = trail.definedWaypoints.mapNotNull{ it.placeBundleId }
        // A place is kept if any of its badge groups is among the trail's badge groups, with null
        // groups treated as empty. Its bundleId must also not be the placeBundleId of any defined
        // waypoint, so it is not listed twice.
        this.places = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java)
                .filter { pageBundle ->
                    (pageBundle.badgeGroups ?: emptyArray()).any { badgeGroups.contains(it) } && !waypointPlaceBundleIds.contains(pageBundle.bundleId)
                }

        waypointBitmap = createWaypointBitmap(context, trail, Theme.getInstance())

        // The adapter starts with no rows, and rows only arrive through reloadData.
        viewAdapter = MapListAdapter(listOf(), trail);

        viewManager = LinearLayoutManager(context)

        recyclerView.setHasFixedSize(true)

        recyclerView.layoutManager = viewManager
        recyclerView.adapter = viewAdapter
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                // getOrNull covers positions outside the current rows. Heading rows carry null
                // data, so tapping them does nothing.
                val item = viewAdapter?.rows?.getOrNull(position)?.data ?: return
                if (item is PageBundle) {
                    listener.onMapListDidSelectPlace(item)
                } else if (item is DefinedWaypoint) {
                    listener.onMapListDidSelectWaypoint(item)
                }
            }
        }, true))

        // Setup display and button listeners
        showMapButton.text = Localiser.stringForIdentifier("MapListMapSegment");
        showMapButton.setOnClickListener { showMap() }

        showListButton.text = Localiser.stringForIdentifier("MapListListSegment");
        showListButton.setOnClickListener { showList() }

        // Only the button styling marks the map as selected here, and the visibility of the list
        // and otherViews is left as laid out.
        updateSegmentButton(showMapButton, true);
        updateSegmentButton(showListButton, false);
    }

    /**
     * The map counts as visible only when the list is GONE, so an INVISIBLE list reports false.
     */
    fun isMapVisible() = recyclerView.visibility == View.GONE

    /**
     * The rows are rebuilt from scratch on each call. For example, 3 waypoints and 2 places give 7
     * rows: a heading, waypoints numbered 1 to 3, a heading and 2 places. The waypoints heading is
     * added even when there are no waypoints. The !! throws if the localiser returns null.
     */
    fun reloadData(context: Context, currentLocation: Location?) {
        val rows = arrayListOf<MapListRowData>()

        // Add waypoint data
        rows.add(MapListRowData(MapListRowType.SECTION_HEADING, Localiser.stringForIdentifier("MapListWaypointsHeading")!!, null, null, null, null))
        trail.definedWaypoints.forEachIndexed { index, waypoint ->
            rows.add(rowDataForWaypoint(context, waypoint, index))
        }

        // Add place data
        if (places.isNotEmpty()) {
            rows.add(MapListRowData(MapListRowType.SECTION_HEADING, Localiser.stringForIdentifier("MapListPlacesHeading")!!, null, null, null, null))
            places.forEach {
                rows.add(rowDataForPlace(context, it, currentLocation))
            }
        }

        viewAdapter?.reloadRows(rows)
    }

    // MARK: Show List or Map

    private fun showList() {
        updateSegmentButton(showMapButton, false)
        updateSegmentButton(showListButton, true)
        otherViews.forEach { it?.visibility = View.GONE }
        recyclerView.visibility = View.VISIBLE
        listener.onListShown()
    }

    private fun showMap() {
        updateSegmentButton(showMapButton, true)
        updateSegmentButton(showListButton, false)
        otherViews.forEach { it?.visibility = View.VISIBLE }
        recyclerView.visibility = View.GONE
        listener.onMapShow()
    }

    private fun updateSegmentButton(button: Button, selected: Boolean) {
        // If the trail's colours fail to parse, the theme's button colours are used instead.
        val primaryColor = try {
            Color.parseColor(trail.primaryColor)
        } catch (ex: Exception) {
            Theme.getInstance().getColor("general.ui_button_primary_normal_color")
        }

        val secondaryColor = try {
            Color.parseColor(trail.secondaryColor)
        } catch (ex: Exception) {
            Theme.getInstance().getColor("general.ui_button_primary_text_color")
        }

        // The selected button is filled with the primary colour and has secondary text, and the
        // unselected button is the reverse. Both get a 1dp stroke in the primary colour, so the
        // pair keep a matching outline.
        val bgColor = if (selected) primaryColor else secondaryColor
        val textColor = if (!selected) primaryColor else secondaryColor

        val gd = GradientDrawable()
        gd.setColor(bgColor)
        gd.setStroke(Theme.getInstance().dpToPixels(button.context, 1), primaryColor)
        button.background = gd

        button.setTextColor(textColor)
    }

    // MARK: Rows

    private fun rowDataForWaypoint(context: Context, waypoint: DefinedWaypoint, index: Int): MapListRowData {
        // The bitmap is shared by every waypoint row when it exists; otherwise the resource is
        // decoded for each row.
        val bitmap = waypointBitmap ?: BitmapFactory.decodeResource(context.resources, R.drawable.map_list_waypoint_background)
        // An empty summary becomes null so the adapter hides the description. index+1 gives
        // one-based numbers for the hero label.
        return MapListRowData(MapListRowType.WAYPOINT, waypoint.name, bitmap,
                waypoint.summary.let { if (it.isNullOrEmpty()) null else it }, (index+1).toString(), waypoint)
    }

    private fun rowDataForPlace(context: Context, place: PageBundle, currentLocation: Location?): MapListRowData {
        val imgPath = place.badgePath
        // BitmapFactory returns null if the file cannot be decoded, and the adapter then hides the
        // image.
        val bitmap = if (imgPath.exists()) BitmapFactory.decodeFile(imgPath.path) else BitmapFactory.decodeResource(context.resources, R.drawable.missing_icon)
        return MapListRowData(MapListRowType.PLACE,
                place.title,
                bitmap,
                currentLocation?.let { place.getDistanceFromString(context, it) } ?: "",
                null,
                place
        )
    }
}
