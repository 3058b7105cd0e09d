/*
 * Lists the badge groups where the user holds at least one badge and lets them choose which to
 * reset. setupContentLayout binds the views, filters getBadgeGroups() and passes the shared
 * selectedBadgeGroupIds set to BadgeGroupsResetAdapter, whose callback refreshes the reset button.
 * resetTapped resets each selected group through CheckInManager, sends
 * LocationService.TRAIL_STARTED_EVENT as a local broadcast, then shows a dialog whose OK button
 * finishes the activity.
 */
package uk.co.lanbetro.core.modules.badges

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

class BadgeGroupsResetFragment : BaseFragment() {

    private val theme: Theme = Theme.getInstance()

    private lateinit var checkInHelper: CheckInManager
    private lateinit var instructions: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: BadgeGroupsResetAdapter
    private lateinit var viewManager: androidx.recyclerview.widget.RecyclerView.LayoutManager
    private lateinit var resetButton: Button

    /**
     * The adapter receives this same set object, and updateResetButton and resetTapped both read
     * it, so it is the one record of the current selection.
     */
    private val selectedBadgeGroupIds = mutableSetOf<String>()

    override fun getContentLayout(): Int {
        return R.layout.activity_reset_sections
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {

        // Returning here leaves every lateinit field unset, so nothing below runs without both a
        // view and a context.
        if (contentView == null) {
            return
        }

        val context: Context = context ?: return

        checkInHelper = CheckInManager(context)

        instructions = contentView.findViewById(R.id.txtInstructions)
        recyclerView = contentView.findViewById(R.id.rcvList)
        resetButton = contentView.findViewById(R.id.btnReset)

        instructions.setBackgroundColor(getColor("general.ui_nav_background_color", true))
        instructions.setTextColor(getColor("general.ui_nav_font_color", true))
        instructions.text = theme.getString("modules.badges.badge_group_reset_instructions")

        theme.themeButton(resetButton, null)
        resetButton.setOnClickListener {
            resetTapped()
        }

        // A group with 3 badges and id "coast" is kept, a group with no badges is dropped, and an
        // id starting with "_" is dropped whatever its badge count.
        val badgeGroups: List<BadgeGroup> = getBadgeGroups().filter {
            checkInHelper.numberOfBadgesUserHasInBadgeGroup(it) > 0
                    && !it.id.startsWith("_")
        }

        // A single group is selected straight away
        if (badgeGroups.size == 1) {
            // With only one row shown, pre-selecting it makes the button visible at once with a
            // count of 1.
            selectedBadgeGroupIds.add(badgeGroups[0].id)
        }

        viewManager = LinearLayoutManager(context)

        viewAdapter = BadgeGroupsResetAdapter(context, badgeGroups, selectedBadgeGroupIds) {
            updateResetButton()
        }

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = viewManager
        recyclerView.adapter = viewAdapter

        // Run once here so the button matches the starting selection before the user taps
        // anything.
        updateResetButton()

        activity?.title = theme.getString("modules.badges.badge_group_reset_title")

    }

    private fun updateResetButton() {
        if (selectedBadgeGroupIds.size == 0) {
            // INVISIBLE rather than GONE keeps the button's layout space, so the list does not
            // shift as the selection changes.
            resetButton.visibility = View.INVISIBLE
        } else {
            resetButton.visibility = View.VISIBLE
            // The theme string is formatted with the count and a plural suffix: 3 selected gives 3
            // and "s", while 1 selected gives 1 and "".
            resetButton.text = String.format(theme.getString("modules.badges.badge_group_reset_button"), selectedBadgeGroupIds.size, if (selectedBadgeGroupIds.size == 1) "" else "s")
        }
    }

    private fun resetTapped() {

        val context = this.context ?: return

        // Reset the groups selected
        for (badgeGroup in getBadgeGroups().filter { selectedBadgeGroupIds.contains(it.id) }) {
            checkInHelper.resetAllUserBadgesInBadgeGroup(badgeGroup)
        }

        // Everything has changed. Post an intent describing this.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(LocationService.TRAIL_STARTED_EVENT))

        // Show an alert and return on confirmation
        AlertDialog.Builder(context)
            .setMessage(theme.getString("modules.badges.badge_group_reset_confirmation"))
            .setNeutralButton(getString("BaseOK")) { _, _ ->
                activity?.finish()
            }
            .show()
    }

}
