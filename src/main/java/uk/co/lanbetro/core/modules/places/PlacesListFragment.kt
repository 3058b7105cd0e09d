package uk.co.lanbetro.core.modules.places

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.AlphaComparator
import uk.co.lanbetro.core.activities.classes.DistanceComparator
import uk.co.lanbetro.core.activities.classes.RouteOrderComparator
import uk.co.lanbetro.core.adapters.PlacesListAdapter
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme
import java.util.Collections
import java.util.Locale

class PlacesListFragment : BaseFragment() {
    private var mListAdapter: PlacesListAdapter? = null
    private var distanceHandler: Handler? = null
    /**
     * The distance refresh thread of the current view. Cleared when the view is destroyed, which
     * ends that thread's loop.
     */
    @Volatile
    private var distanceThread: Thread? = null
    var lastUsedLocation: Location? = null
    private var mAllPlaces: MutableList<PageBundle>? = null
    /**
     * This placeholder is replaced by lastLocation during setupContentLayout.
     */
    private var mReferenceLocation: Location? = Location("refloc")
    private var mCurrentSortOrder = 0

    /**
     * the places currently shown in the list: all places, narrowed down to the currently
     * selected section, if one is selected, and sorted by the current sort order
     */
    private var mFilteredPlaces: MutableList<PageBundle>? = null

    enum class SortOrder {
        ALPHA, DISTANCE, ROUTE
    }

    private var mAvailableSortOrder: MutableList<SortOrder>? = null
    private var mAvailableSortOrderMenuItems: ArrayList<MenuItem>? = null
    private var mFilteredSection: String? = null
    private var mFilterBySectionMenuItem: MenuItem? = null

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) return

        setHasOptionsMenu(true)

        val customTitle = arguments?.getString(EXTRA_TITLE, null)
        if (customTitle != null) {
            requireActivity().setTitle(customTitle)
        } else {
            requireActivity().setTitle(Theme.getInstance().getString("modules.page.place_title"))
        }

        val listView = contentView.findViewById<View>(R.id.elementList) as ListView
        listView.divider = null
        listView.dividerHeight = 0

        mAllPlaces = LanbeTroBundleManager.getBundles(activity, "PageBundles", "place", PageBundle::class.java)
        // From here on mAllPlaces holds only listable places: not hidden, matching the badge
        // filter, and not pin-only.
        mAllPlaces = (mAllPlaces ?: mutableListOf()).filterByBadges().filter { !it.isPinOnly() }.toMutableList()

        mFilteredPlaces = mAllPlaces?.filterBySection()
        mListAdapter = PlacesListAdapter(requireActivity(), mAllPlaces)
        mReferenceLocation = lastLocation

        mListAdapter!!.setReferenceLocation(mReferenceLocation)
        listView.adapter = mListAdapter

        Theme.getInstance().applyColorToView("general.ui_screen_background_color", listView)
        listView.setCacheColorHint(Color.WHITE)
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->

            val page = mFilteredPlaces?.getOrNull(position)
            if (page != null) {
                val intent = Intent(activity, PlaceActivity::class.java)
                intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", page.bundleId)
                startActivity(intent)
            }
        }

        if (!Theme.getInstance().getBoolean("modules.places.disable_show_distance")) {
            distanceHandler = Handler()
            // periodically refresh the shown distances while the view is alive
            distanceThread = Thread {
                // When the fragment is detached, `activity` is null, so `null == false` is false
                // and the loop ends as it does on finishing, or once the view it served is gone.
                while (activity?.isFinishing == false && distanceThread === Thread.currentThread()) {
                    try {
                        // Distances are refreshed every 5 seconds. An interrupt is only logged and
                        // does not stop the loop.
                        Thread.sleep(5000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    if (activity?.isFinishing == false) {
                        // The Handler was created in setupContentLayout, so the posted block runs
                        // on that thread's looper, not on the sleeping worker. This keeps list and
                        // adapter changes off the background thread.
                        distanceHandler!!.post {
                            val newLocation = lastLocation
                            val previousReferenceLocation = mReferenceLocation
                            if (newLocation != null && newLocation != previousReferenceLocation) {
                                // The list is re-sorted only once the new fix is farther from the
                                // last reference point than its own accuracy plus 2 metres. For
                                // example, with 15 m accuracy, a move of more than 17 m counts.
                                // Smaller jumps are treated as GPS noise. A first fix is taken.
                                if (previousReferenceLocation == null || newLocation.distanceTo(previousReferenceLocation) > newLocation.accuracy + 2) {
                                    if (mAvailableSortOrder?.getOrNull(mCurrentSortOrder) == SortOrder.DISTANCE) {
                                        Collections.sort(mFilteredPlaces!!, DistanceComparator(newLocation))
                                    }
                                    mListAdapter!!.notifyDataSetChanged()
                                    mReferenceLocation = newLocation
                                }
                            }
                        }
                    }
                }
            }
            distanceThread?.start()
        }
    }

    override fun onResume() {
        super.onResume()

        mListAdapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        // setupContentLayout starts a new refresh thread for the next view.
        distanceThread = null
        super.onDestroyView()
    }

    private fun MutableList<PageBundle>.filterByBadges(): MutableList<PageBundle> {
        val nonHiddenPlaces = this.filter { it.badgeGroups?.contains("_hidden") != true }.toMutableList()

        // Badges on both sides are reduced to lowercase letters and digits, so "Audio-Trail" and
        // "audio trail" both become "audiotrail". Locale.UK keeps the lowercasing independent of
        // the device locale.
        val rgx = Regex("[^A-Za-z0-9]")
        val badges = arguments?.getStringArrayList(EXTRA_BADGES)?.map { badge ->
            rgx.replace(badge, "").lowercase(Locale.UK)
        }

        // Without the argument, every non-hidden place is kept. An empty list matches nothing and
        // yields no places.
        if (badges == null) {
            return nonHiddenPlaces
        } else {
            val taggedPlaces = ArrayList<PageBundle>()

            for (place in nonHiddenPlaces) {
                for (placeBadge in place.badgeGroups ?: emptyArray()) {
                    val remappedBadge = rgx.replace(placeBadge, "").lowercase(Locale.UK)
                    if (badges.contains(remappedBadge)) {
                        taggedPlaces.add(place)
                        // Stop at the first matching badge so a place carrying several requested
                        // badges is added only once.
                        break
                    }
                }
            }

            return taggedPlaces
        }
    }

    private fun MutableList<PageBundle>.filterBySection(): MutableList<PageBundle> {
        // With no section selected, the same list instance is returned rather than a copy, so
        // sorting it reorders mAllPlaces in place.
        if (mFilteredSection == null) return this
        return this.filter { it.section == mFilteredSection }.toMutableList()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_places_list, menu)

        val sortAlphaMenuItem = menu.findItem(R.id.action_sort_abc)
        // All sort items start hidden. sortPlaces then shows only the one for the current order.
        sortAlphaMenuItem.isVisible = false
        val sortDistMenuItem = menu.findItem(R.id.action_sort_distance)
        sortDistMenuItem.isVisible = false
        val sortRouteMenuItem = menu.findItem(R.id.action_sort_route)
        sortRouteMenuItem.isVisible = false

        mFilterBySectionMenuItem = menu.findItem(R.id.action_section_filter)
        // Section filtering is offered only when partial sync is enabled.
        if (!Theme.getInstance().getBoolean("modules.partial_sync.enabled")) {
            mFilterBySectionMenuItem!!.isVisible = false
        }

        mAvailableSortOrder = ArrayList()
        mAvailableSortOrderMenuItems = ArrayList()

        // prefill the list with default sort keys
        var themeDefinedSortKeys = listOf("dist", "abc")
        // if the theme overrides the sort order
        if (Theme.getInstance().has("modules.places.sort_by")) {
            // load the sort keys from the theme instead
            themeDefinedSortKeys = Theme.getInstance().getList("modules.places.sort_by", String::class.java)
        }
        // iterate the sort keys (whether newly loaded or default)
        for (id in themeDefinedSortKeys) {
            // add supported sort orders to the list of available sort orders
            when (id) {
                "abc" -> {
                    mAvailableSortOrder!!.add(SortOrder.ALPHA)
                    mAvailableSortOrderMenuItems!!.add(sortAlphaMenuItem)
                }
                "dist" -> {
                    // sorting by distance requires a known location
                    if (lastLocation != null) {
                        // Distance sorting is offered only if a location was known when the menu
                        // was built.
                        mAvailableSortOrder!!.add(SortOrder.DISTANCE)
                        mAvailableSortOrderMenuItems!!.add(sortDistMenuItem)
                    }
                }
                "route" -> {
                    mAvailableSortOrder!!.add(SortOrder.ROUTE)
                    mAvailableSortOrderMenuItems!!.add(sortRouteMenuItem)
                }
            }
        }

        // tint all menu icons with the theme's button colour
        for (i in 0 until menu.size()) {
            val menuIcon = menu.getItem(i).icon
            menuIcon?.setColorFilter(Theme.getInstance().getColor("general.ui_nav_button_tint_color"), PorterDuff.Mode.SRC_IN)
        }

        // The first sort happens here, so the list keeps its loaded order until the options menu
        // is created.
        sortPlaces()
    }

    private fun sortPlaces() {
        val placesToSort = mAllPlaces?.filterBySection() ?: return
        // With no sort order available (only "dist" and no location yet) the list keeps its order.
        if (mAvailableSortOrder.isNullOrEmpty()) {
            mListAdapter?.updatePlaces(placesToSort)
            mFilteredPlaces = placesToSort
            return
        }

        when (mAvailableSortOrder!![mCurrentSortOrder]) {
            SortOrder.ALPHA -> Collections.sort(placesToSort, AlphaComparator())
            SortOrder.DISTANCE -> Collections.sort(placesToSort, DistanceComparator(lastLocation))
            SortOrder.ROUTE -> Collections.sort(placesToSort, RouteOrderComparator())
        }

        mListAdapter?.updatePlaces(placesToSort)

        // hide all buttons, to then make the upcoming one visible
        for (menuItemIdx in mAvailableSortOrderMenuItems!!.indices) {
            // Only the current order's item is visible. Tapping it advances to the next order.
            mAvailableSortOrderMenuItems!![menuItemIdx].isVisible = menuItemIdx == mCurrentSortOrder
        }

        val sortLabelId = when (mAvailableSortOrder!![mCurrentSortOrder]) {
            SortOrder.ALPHA -> "PlacesListOrderedAlpha"
            SortOrder.DISTANCE -> "PlacesListOrderedDist"
            SortOrder.ROUTE -> "PlacesListOrderedRoute"
        }
        val sortLabel = Localiser.stringForIdentifier(sortLabelId)
        // No toast is shown when the localiser has no string for the label.
        if (sortLabel != null) {
            context?.let {
                Toast.makeText(it, sortLabel, Toast.LENGTH_SHORT).show()
            }
        }

        // This is assigned after the adapter gets the same list, so clicks resolve against what is
        // displayed.
        mFilteredPlaces = placesToSort
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_sort_abc, R.id.action_sort_distance, R.id.action_sort_route -> {
                // advance currently active sort order by one (modulo the array size),
                // so we can cycle through all available ones
                mCurrentSortOrder += 1
                // The index wraps around. For example, with three orders, index 2 goes back to 0.
                mCurrentSortOrder %= mAvailableSortOrder!!.size

                sortPlaces()
                true
            }
            R.id.action_section_filter -> {
                showSectionFilter()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showSectionFilter() {
        val ctx = context ?: return

        // Section ids and names are parallel lists matched by position.
        val mapSectionIds = Theme.getInstance().getList("modules.partial_sync.section_ids", String::class.java)
        val mapSectionNames = Theme.getInstance().getList("modules.partial_sync.section_names", String::class.java)
        val selectSection = ArrayAdapter<String>(ctx, android.R.layout.select_dialog_singlechoice)
        for (name in mapSectionNames) selectSection.add(name)
        AlertDialog.Builder(ctx)
                .setTitle("Shows places in...")
                .setAdapter(selectSection) { dialog, position ->
                    changeSelectedFilter(mapSectionIds[position], mapSectionNames[position])
                }
                .setNegativeButton("Show All Places") { _, _ ->
                    // Cleared the filter
                    changeSelectedFilter(null, null)
                }
                .show()
    }

    private fun changeSelectedFilter(sectionId: String?, sectionName: String?) {
        mFilteredSection = sectionId

        // re-filter and re-sort the list of places according to the new filter configuration
        sortPlaces()

        if (mFilteredSection == null) {
            mFilterBySectionMenuItem?.setIcon(R.drawable.nav_section_filter)
        } else {
            mFilterBySectionMenuItem?.setIcon(R.drawable.nav_section_filter_on)
        }
        mFilterBySectionMenuItem?.let {
            // setIcon replaces the drawable, so the tint has to be applied again.
            it.icon?.setColorFilter(Theme.getInstance().getColor("general.ui_nav_button_tint_color"), PorterDuff.Mode.SRC_IN)
        }

        requireActivity().let {
            // Clearing the filter restores the theme's place title, even when EXTRA_TITLE supplied
            // a custom one.
            it.title = sectionName ?: Theme.getInstance().getString("modules.page.place_title")
        }
    }

    override fun locationUpdated() {
        super.locationUpdated()

        // check if this instance of the list is showing the distances and should therefore redraw the cell views
        if (!Theme.getInstance().getBoolean("modules.places.disable_show_distance")) {

            // if there is no previously saved location or the current one is sufficiently far from it, redraw
            val currentLocation = lastLocation
            // The first update is always taken. After that, the list redraws only when the user
            // has moved more than 10 metres from the last used location.
            if (lastUsedLocation == null || (currentLocation != null && lastUsedLocation!!.distanceTo(currentLocation) > 10)) {
                lastUsedLocation = lastLocation

                mListAdapter!!.setReferenceLocation(lastLocation)
                mListAdapter!!.notifyDataSetChanged()
            }
        }
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_places_list
    }

    companion object {
        const val EXTRA_TITLE = "EXTRA_TITLE"

        /**
         * Optional string list in the fragment arguments holding badge names to filter the list of places for.
         * Without an argument for this value, all places that are not hidden are shown.
         */
        const val EXTRA_BADGES = "EXTRA_BADGES"
    }
}
