/*
 * Shows a themed, scrollable list of trail cards, opens a trail when its card is tapped, and lets
 * the user re-sort the list from the options menu. setupContentLayout loads the trail bundles,
 * drops those tagged "_hidden" and orders them primary first, then by title. It then picks an
 * adapter from the theme's card type and wires up the RecyclerView and its tap listener. Sorting
 * reads the adapter's current trails and pushes a newly sorted list back through updateTrails, so
 * viewAdapter must exist before sortTrails runs. A tap goes to showTrail, which either opens a
 * themed redirect URL for tagged trails or opens TrailActivity once PasswordProtectedTrail grants
 * access.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.trails.PasswordProtectedTrail
import uk.co.lanbetro.core.modules.trails.TrailActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class TrailCardsFragment : BaseFragment() {
    companion object {
        /**
         * Argument key for a list of trail bundle ids; an empty or absent list means every bundle
         * in "Trails" is shown.
         */
        const val ARG_TRAIL_IDS = "ARG_TRAIL_IDS"
        /**
         * Argument key for the id of the trail placed at the top of the initial list.
         */
        const val ARG_PRIMARY_TRAIL_ID = "ARG_PRIMARY_TRAIL_ID"
    }

    private val theme = Theme.getInstance()
    /**
     * Assigned in setupContentLayout, like the other lateinit fields, and only if that method gets
     * past its null checks.
     */
    private lateinit var passwordProtectedTrail: PasswordProtectedTrail
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: BaseTrailsAdapter<*>
    private lateinit var recyclerView: RecyclerView

    /**
     * This default is what sortTrails applies at startup when sorting is enabled, before the user
     * picks anything.
     */
    private var trailSort = TrailSort.SHORTEST_TO_LONGEST

    /**
     * Uses plain String.compareTo, which is case-sensitive, so "Zoo" sorts before "apple".
     */
    private val alphaComparator =
        { t1: TrailBundle, t2: TrailBundle ->
            t1.title.compareTo(t2.title)
        }

    /**
     * Compares the numbers parsed by trailDistance, e.g. "2 km" against "10 km" gives 2 < 10, so
     * -1. Equal distances give 0, and sortedWith is stable, so tied trails keep their previous
     * relative order.
     */
    private val shortestToLongestSort =
        { t1: TrailBundle, t2: TrailBundle ->
            val t1Dist = trailDistance(t1)
            val t2Dist = trailDistance(t2)
            if (t1Dist < t2Dist) {
                -1
            } else if (t1Dist > t2Dist) {
                1
            } else {
                0
            }
        }

    /**
     * Mirror of shortestToLongestSort with the signs swapped, so "10 km" comes before "2 km".
     */
    private val longestToShortestSort =
        { t1: TrailBundle, t2: TrailBundle ->
            val t1Dist = trailDistance(t1)
            val t2Dist = trailDistance(t2)
            if (t1Dist > t2Dist) {
                -1
            } else if (t1Dist < t2Dist) {
                1
            } else {
                0
            }
        }

    /**
     * Compares the hour values from trailTime, e.g. "90 mins" (1.5) before "2 hrs" (2.0).
     */
    private val timeShortToLongSort =
        { t1: TrailBundle, t2: TrailBundle ->
            val t1Time = trailTime(t1)
            val t2Time = trailTime(t2)
            if (t1Time < t2Time) {
                -1
            } else if (t1Time > t2Time) {
                1
            } else {
                0
            }
        }

    /**
     * Mirror of timeShortToLongSort, putting the longest time first.
     */
    private val timeLongToShortSort =
        { t1: TrailBundle, t2: TrailBundle ->
            val t1Time = trailTime(t1)
            val t2Time = trailTime(t2)
            if (t1Time > t2Time) {
                -1
            } else if (t1Time < t2Time) {
                1
            } else {
                0
            }
        }

    override fun getContentLayout() = R.layout.activity_trail_cards

    /**
     * If either the context or the view is null, the method returns before any field is assigned.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {

        // Current state
        val context = context ?: return
        val contentView = contentView ?: return

        // Filter
        val trailIds = getArgumentStringList(ARG_TRAIL_IDS)
        // Defaults to null when the argument is absent.
        val primaryTrailId = getArgumentString(ARG_PRIMARY_TRAIL_ID, null)

        // Services
        this.passwordProtectedTrail = PasswordProtectedTrail(context)

        // Get all trails, excluding _hidden tagged trails, primary trail first
        val trails = if (trailIds.size > 0) {
            // The cast assumes each listed id loads as a TrailBundle; the cast throws if one does
            // not.
            trailIds.map { LanbeTroBundleManager.getBundle(context, it, "Trails", null, TrailBundle::class.java) as TrailBundle }
        } else {
            LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java)
        }
        .filter { !it.badgeGroups.contains("_hidden") }
        .sortedWith(Comparator { t1, t2 ->
            when {
                // The primary trail always compares as smaller, so with primary "b2", compare(b2,
                // x) is -1 and compare(x, b2) is 1. Every other pair falls back to title order.
                primaryTrailId == t1.bundleId -> -1
                primaryTrailId == t2.bundleId -> 1
                else -> alphaComparator(t1, t2)
            }
        })

        viewManager = LinearLayoutManager(context)

        // Both the "classic" default and any unrecognised value reach the else branch, which
        // builds TrailsListAdapter.
        val cardType = if (theme.has("modules.trails.card_type")) {
            theme.getString("modules.trails.card_type")
        } else {
            "classic"
        }

        viewAdapter = when (cardType) {
            "simple" -> TrailsSimpleListAdapter(trails)
            "icon_border" -> TrailsIconBorderListAdapter(trails)
            "icon" -> TrailsIconListAdapter(trails, primaryTrailId)
            "three" -> TrailsThreeAdapter(trails)
            "diamond" -> TrailsDiamondAdapter(trails)
            "split" -> TrailsSplitListAdapter(trails)
            "split_detail" -> TrailsSplitListAdapter(trails) {
                // Builds the detail text from the non-empty fields, one per line; a null summary
                // with "3 km" and "1 hr" gives "3 km\n1 hr".
                listOf(it.summary, it.distance, it.timeTaken)
                        .filter { x -> !x.isNullOrEmpty() }
                        .joinToString(separator = "\n")
            }
            else -> TrailsListAdapter(trails, primaryTrailId)
        }

        recyclerView = contentView.findViewById<RecyclerView>(R.id.rcvTrailsList).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // Add callback for item click
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, object: RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                // The position indexes the adapter's current list, which is the same list
                // sortTrails reads and replaces.
                val trail = viewAdapter.trails[position]

                showTrail(trail)
            }
        }))

        // Apply sort if enabled
        if (theme.getBoolean("modules.trails.sort_enabled")) {
            // When sorting is enabled, this replaces the primary-first order above with the
            // default distance order.
            sortTrails()
        }

        // Background color
        if (theme.has("modules.trails.background_color")) {
            contentView.setBackgroundColor(theme.getColor("modules.trails.background_color"))
        }

        // Configure link
        configureLinkButton(contentView)

        // Update title
        setTitle(theme.getString("modules.trails.title"))

        // Menu
        setHasOptionsMenu(true)

    }

    /**
     * The full menu is inflated first, and then the items the theme turns off are removed. The
     * same sort_enabled flag also gates sorting at startup.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_trails, menu)

        if (!theme.getBoolean("modules.trails.map_button")) {
            // Hide map option
            menu.removeItem(R.id.action_show_map)
        }

        if (!theme.getBoolean("modules.trails.sort_enabled")) {
            // Hide sort option
            menu.removeItem(R.id.action_sort)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true marks the item as handled; other ids go to the superclass.
        return when (item.itemId) {
            R.id.action_show_map -> {
                showTrailsMap()
                true
            }
            R.id.action_sort -> {
                changeSortOrder()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    private fun showTrailsMap() {
        val context = context ?: return

        val intent = Intent(context, OnlineMapActivity::class.java)
        // Asks the map screen to show only route start pins.
        intent.putExtra("ONLY_SHOW_ROUTE_START_PINS_EXTRA", true)
        startActivity(intent)
    }

    private fun changeSortOrder() {
        val context = context ?: return

        // Each label is force-unwrapped, so a missing localisation string throws when the dialog
        // is built. Cancel only dismisses the dialog and leaves the order unchanged.
        AlertDialog.Builder(context)
                .setTitle(Localiser.stringForIdentifier("TrailSort"))
                .setNeutralButton(Localiser.stringForIdentifier("BaseCancel"), null)
                .setItems(arrayOf(
                        Localiser.stringForIdentifier("TrailSortLongestToShortest")!!, Localiser.stringForIdentifier("TrailSortShortestToLongest")!!,
                        Localiser.stringForIdentifier("TrailSortTimeLongestToShortest")!!, Localiser.stringForIdentifier("TrailSortTimeShortestToLongest")!!,
                        Localiser.stringForIdentifier("TrailSortAlpha")!!
                )) { _, i ->
                    trailSort = when (i) {
                        // Indices follow the label order above: 0 and 1 sort by distance, 2 and 3
                        // sort by time, and any other index (4) sorts by title.
                        0 -> TrailSort.LONGEST_TO_SHORTEST
                        1 -> TrailSort.SHORTEST_TO_LONGEST
                        2 -> TrailSort.TIME_LONG_TO_SHORT
                        3 -> TrailSort.TIME_SHORT_TO_LONG
                        else -> TrailSort.ALPHABETICAL
                    }
                    sortTrails()
                }
                .show()
    }

    private fun sortTrails() {
        // sortedWith returns a new list and leaves the adapter's list unchanged until updateTrails
        // hands over the result.
        val sortedTracks = when (trailSort) {
            TrailSort.ALPHABETICAL -> viewAdapter.trails.sortedWith(Comparator { t1, t2 -> alphaComparator(t1, t2) })
            TrailSort.LONGEST_TO_SHORTEST -> viewAdapter.trails.sortedWith(Comparator { t1, t2 -> longestToShortestSort(t1, t2) })
            TrailSort.SHORTEST_TO_LONGEST -> viewAdapter.trails.sortedWith(Comparator { t1, t2 -> shortestToLongestSort(t1, t2) })
            TrailSort.TIME_LONG_TO_SHORT -> viewAdapter.trails.sortedWith(Comparator { t1, t2 -> timeLongToShortSort(t1, t2) })
            TrailSort.TIME_SHORT_TO_LONG -> viewAdapter.trails.sortedWith(Comparator { t1, t2 -> timeShortToLongSort(t1, t2) })
        }

        viewAdapter.updateTrails(sortedTracks)
    }

    private fun configureLinkButton(contentView: View) {
        // The nullable lookup lets layouts without a btnLink view skip this setup.
        val btn = contentView.findViewById<Button?>(R.id.btnLink) ?: return

        // The button stays visible only when the theme has button text; otherwise it is hidden.
        if (theme.has("modules.trails.list_top_button_text")) {
            theme.themeButton(btn, null)

            btn.text = theme.getString("modules.trails.list_top_button_text")
            val url = theme.getString("modules.trails.list_top_button_url")

            btn.setOnClickListener {
                // If the fragment is no longer attached to an activity, the click does nothing.
                activity?.let {
                    handleUrl(it, false, url, null, null)
                }
            }
        } else {
            btn.visibility = View.GONE
        }
    }

    private fun showTrail(trail: TrailBundle) {
        val context = context ?: return
        val activity = activity ?: return

        var shouldRedirect = false

        // A redirect needs both theme keys, and the trail's badgeGroups must contain the
        // configured tag.
        if (theme.has("modules.trails.redirect_url") && theme.has("modules.trails.redirect_tag")) {
            val badgeGroups = trail.badgeGroups
            val redirectTag = theme.getString("modules.trails.redirect_tag")

            shouldRedirect = badgeGroups.contains(redirectTag)
        }

        if (shouldRedirect) {
            val url = theme.getString("modules.trails.redirect_url")
            handleUrl(activity, false, url, null, null)
        } else {
            // Open the trail once access has been granted
            passwordProtectedTrail.authorise(trail) {
                val intent = Intent(context, TrailActivity::class.java)
                intent.putExtra("TRAIL_ID", trail.bundleId)
                startActivity(intent)
            }
        }
    }

    /**
     * The first number in the text, so "2.5 miles (4 km)" gives 2.5. Text with no digits counts as
     * 0, which sorts first in shortest-first order.
     */
    private fun trailDistance(trail: TrailBundle): Float {
        // A null distance is read as empty text.
        return firstNumber(trail.distance ?: "") ?: 0f
    }

    private fun trailTime(trail: TrailBundle): Float {
        // Hours and minutes are read separately and the time given in hours, so "1 hr 30 mins"
        // and "90 mins" both give 1.5. A bare number counts as hours; no digits count as 0.
        val text = trail.timeTaken ?: ""
        // Only the first number directly followed by "h" counts, and decimals are allowed, so "2.5
        // hours" gives 2.5.
        val hours = Regex("(\\d+(?:\\.\\d+)?)\\s*h").find(text)?.groupValues?.get(1)?.toFloatOrNull()
        // Minutes match whole numbers before "m" only; "45 min" gives 45, which adds 0.75 hours.
        val minutes = Regex("(\\d+)\\s*m").find(text)?.groupValues?.get(1)?.toFloatOrNull()
        if (hours == null && minutes == null) {
            // This fallback runs only when neither unit matched, so "2" gives 2 hours and "" gives
            // 0.
            return firstNumber(text) ?: 0f
        }
        return (hours ?: 0f) + (minutes ?: 0f) / 60
    }

    /**
     * Matches unsigned digits with an optional decimal part, so "-3 km" gives 3 and ".5" gives 5.
     */
    private fun firstNumber(text: String): Float? =
        Regex("\\d+(\\.\\d+)?").find(text)?.value?.toFloatOrNull()

}
