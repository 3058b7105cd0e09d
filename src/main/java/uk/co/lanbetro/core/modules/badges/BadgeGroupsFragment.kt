/*
 * Shows the badge groups as a themed grid and keeps that grid up to date. setupContentLayout
 * builds the grid and its adapter, turns on the options menu when the theme asks for it, and can
 * show a debug beacon field. onResume reloads the filtered, sorted groups into the adapter, may
 * show the intro once, and registers a local receiver for place-entered broadcasts that runs the
 * same reload; onPause unregisters that receiver. Tapping a cell opens BadgesActivity with that
 * group's id, and the menu can show the intro again or open the reset screen when some group holds
 * badges.
 */
package uk.co.lanbetro.core.modules.badges

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.adapters.BadgeGridAdapter
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class BadgeGroupsFragment : BaseFragment() {


    private var mGridView: GridView? = null
    private var mAdapter: BadgeGridAdapter? = null

    /**
     * Handles BROADCAST_PLACE_ENTERED only between onResume and onPause, because it is registered
     * and unregistered there; it needs mAdapter to have been created by setupContentLayout.
     */
    private val beaconBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            refreshBadges()
            mAdapter!!.notifyDataSetChanged()
        }
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_badges_grid
    }

    override fun setupContentLayout(contentView: View, savedInstanceState: Bundle?) {
        val activity = activity

        activity!!.title = Theme.getInstance().getString("modules.badges.title")
        mGridView = contentView.findViewById(R.id.badges_grid) as GridView

        // The adapter starts with the same filtered, sorted list that the click listener rebuilds,
        // so grid position i maps to index i of that list.
        mAdapter = BadgeGridAdapter(activity, getFilteredBadgeGroups(),
            Theme.getInstance().getBoolean("modules.badges.disable_checkin_count"))
        mAdapter!!.setCircular(Theme.getInstance().getBoolean("modules.badges.circular"))
        mGridView!!.adapter = mAdapter

        if (Theme.getInstance().has("modules.badges.background")) {
            Theme.getInstance().applyColorToView("modules.badges.background", mGridView!!)
        } else {
            Theme.getInstance().applyColorToView("general.ui_screen_background_color", mGridView!!)
        }
        mGridView!!.cacheColorHint = Color.WHITE

        mGridView!!.selector = ColorDrawable(Color.TRANSPARENT)
        // The list is rebuilt on each tap instead of being stored, so it lines up with the grid
        // only while the bundle's groups still match what the adapter last received.
        mGridView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, i, l ->
            val intent = Intent(activity, BadgesActivity::class.java)
            intent.putExtra("BADGE_ID", getFilteredBadgeGroups()[i].id)
            startActivity(intent)
        }

        if (Theme.getInstance().has("modules.badges.message_on_first_show") || Theme.getInstance().getBoolean("modules.badges.badge_group_reset")) {

            // has an introduction message for modules with badges on first show
            // or
            // has the badge groups reset action
            setHasOptionsMenu(true)

        }

        // Debug aid: pressing the keyboard action in this field broadcasts BROADCAST_PLACE_ENTERED
        // with the typed text as BEACON_ID. That is the action the receiver above listens for, so
        // while the fragment is resumed the grid also reloads.
        if (Theme.getInstance().getBoolean("modules.beacons.fake_beacon_trigger")) {
            val txtBeaconId = contentView.findViewById(R.id.txtBeaconId) as EditText

            txtBeaconId.visibility = View.VISIBLE
            txtBeaconId.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
                val beaconId = txtBeaconId.text.toString()

                val context = context
                if (context != null) {

                    val i = Intent("BROADCAST_PLACE_ENTERED")
                    i.putExtra("BEACON_ID", beaconId)

                    LocalBroadcastManager.getInstance(context).sendBroadcast(i)

                }

                // Returning true marks the editor action as handled.
                true
            })
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloading on every resume picks up badge changes made while this screen was not showing,
        // and this happens before the receiver starts listening.
        refreshBadges()
        mAdapter!!.notifyDataSetChanged()

        showIntroIfNeeded()

        // add listener for beacon trigger
        val context = context
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(beaconBroadcastReceiver, IntentFilter("BROADCAST_PLACE_ENTERED"))
        }
    }

    override fun onPause() {
        // remove listener on beacon trigger
        val context = context
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(beaconBroadcastReceiver)
        }
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        // Items are removed rather than hidden, using the same two theme checks that decided
        // whether setHasOptionsMenu was called.
        inflater.inflate(R.menu.activity_badgegroups, menu)

        if (!Theme.getInstance().has("modules.badges.message_on_first_show")) {

            // remove the show intro message item
            menu.removeItem(R.id.action_show_intro)

        }

        if (!Theme.getInstance().getBoolean("modules.badges.badge_group_reset")) {

            // remove the badge groups reset action
            menu.removeItem(R.id.action_reset_badge_groups)

        }

        super.onCreateOptionsMenu(menu, inflater)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_reset_badge_groups -> {
                showResetBadgeGroups()
                return true
            }

            R.id.action_show_intro -> {
                showIntro()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun showIntroIfNeeded() {
        val context = context!!

        val preferences = AppPreferences(context)

        // should we show the intro?
        if (Theme.getInstance().has("modules.badges.message_on_first_show") && !preferences.shownBadgesIntro) {
            // Through this path the intro shows at most once, because the flag is set right after
            // the dialog opens; the menu's showIntro ignores the flag.
            showIntro()

            preferences.setShownBadgesIntro(true)
        }
    }

    private fun showResetBadgeGroups() {
        // get the check-in manager to see if we have anything to be able to reset
        val context = context ?: return

        val checkInManager = CheckInManager(context)

        // Groups whose ids start with "_" are not offered on the reset screen, so they don't count.
        val badgeGroups = getBadgeGroups().filter { !it.id.startsWith("_") }

        val badgeGroupsWithBadgesCount = badgeGroups.count {
            checkInManager.numberOfBadgesUserHasInBadgeGroup(it) > 0
        }

        // The reset screen opens only when at least one group whose id has no leading underscore
        // holds a badge; otherwise a themed message dialog is shown instead.
        if (badgeGroupsWithBadgesCount > 0) {
            startActivity(Intent(context, BadgeGroupsResetActivity::class.java))
        } else {
            AlertDialog.Builder(context)
                    .setMessage(Theme.getInstance().getString("modules.badges.badge_group_reset_none_available"))
                    .setNeutralButton(getString("BaseOK"), null)
                    .show()
        }
    }

    private fun showIntro() {
        val title = Theme.getInstance().getString("modules.badges.title")
        val message = Theme.getInstance().getString("modules.badges.message_on_first_show")
        AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
                .show()
    }

    private fun getFilteredBadgeGroups(): List<BadgeGroup> {
        // Reads the groups from the singleton bundle named BadgeGroups, using the host activity,
        // and returns a new filtered and sorted list.
        val badgesBundle = LanbeTroBundleManager.getSingletonBundle(activity,
                "BadgeGroups",
                BadgesBundle::class.java)
        val badgeGroups = badgesBundle.badgeGroups

        // filter out badge groups that are hidden, have no places or have a label starting with "_"
        val shownBadgeGroups = badgeGroups.filter {
            !it.isHideOnBadgeGroupsScreen && it.numberOfPlaces > 0 && !it.label.startsWith("_")
        }

        // sort Badge Groups by order and label
        return shownBadgeGroups.sortedWith(
                Comparator { group1, group2 ->

                    if (group1.order == 0 && group2.order == 0) {

                        // When both orders are 0, labels decide and case is ignored, so "apple"
                        // sorts before "Banana".
                        group1.label.compareTo(group2.label, ignoreCase = true)

                    } else {

                        // Otherwise the orders are compared as numbers, so order 1 comes before
                        // order 2, and a group with order 0 comes before one with order 3.
                        group1.order.compareTo(group2.order)
                    }
                })

    }

    private fun refreshBadges() {
        // Requires the adapter from setupContentLayout, and the caller must still call
        // notifyDataSetChanged.
        mAdapter!!.setBadges(getFilteredBadgeGroups())
    }

    companion object {

        /**
         * This is the same key that the click listener writes as a literal.
         */
        const val BADGE_ID_KEY = "BADGE_ID"
    }

}
