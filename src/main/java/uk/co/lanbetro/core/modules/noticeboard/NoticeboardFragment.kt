/*
 * Shows noticeboard items loaded from a themed URL in a recycler list, filtered by type and date.
 * setupContentLayout must run first: it builds the views, the adapter and the NoticeboardManager
 * that onResume relies on. onResume asks the manager for the noticeboard and keeps what it
 * returns. It replaces that with the callback's board when the load succeeds. Every render goes
 * through updateVisibleItems, which filters and sorts the items, hands them to the adapter and
 * toggles the empty view. Tapping a row opens the item's url, or offers an app update if the url
 * cannot be handled.
 */
package uk.co.lanbetro.core.modules.noticeboard

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import java.util.Calendar
import java.util.Date

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

/**
 * Displays a list of events and news items, loaded from the url set in the theme
 */
class NoticeboardFragment : BaseFragment() {

    /**
     * Assigned only in setupContentLayout, like the other lateinit views here; reading it before
     * that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var noticeboardManager: NoticeboardManager
    private val theme = Theme.getInstance()
    private val themePrefix = "modules.noticeboard"

    private lateinit var emptyView: View
    private lateinit var emptyLabel: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: NoticeboardAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Latest board obtained; while null, tab selection changes nothing.
     */
    private var noticeboard: Noticeboard? = null

    /**
     * Tab 0 selects EVENT and any other tab selects NEWS; it also picks the sort order.
     */
    private var showItemType: NoticeboardItemType = NoticeboardItemType.EVENT

    /**
     * Always the exact list last given to the adapter, so a clicked row position indexes into it
     * directly.
     */
    private var visibleItems: List<NoticeboardItem> = listOf()

    /**
     * The early returns leave every lateinit field unset.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = context ?: return
        contentView ?: return

        emptyView = contentView.findViewById(R.id.lyt_empty)
        emptyLabel = contentView.findViewById(R.id.txt_empty)
        theme.applyColorToView("$themePrefix.background_color", emptyView)
        theme.applyToTextView(emptyLabel, "$themePrefix.empty_label_font", "$themePrefix.empty_label_color")

        val url: String = theme.getString("$themePrefix.url")

        // the NoticeboardManager loads the noticeboard from the themed url
        noticeboardManager = NoticeboardManager(context, url)

        viewManager = LinearLayoutManager(context)
        viewAdapter = NoticeboardAdapter()

        recyclerView = contentView.findViewById<RecyclerView>(R.id.rcv_noticeboard_items).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        val touchListener = object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                // Bounds check stops an out-of-range position from throwing
                // IndexOutOfBoundsException.
                if (position < visibleItems.size) {
                    showItemLink(visibleItems[position])
                }
            }
        }
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, touchListener))

        // With tabs disabled, the tab bar is hidden and sortedNoticeboardItems skips type and date
        // filtering, so every item is listed.
        if (theme.getBoolean("$themePrefix.disable_tabs")) {
            contentView.findViewById<TabLayout>(R.id.tabs_type_selector).visibility = View.GONE
        }
        else {
            contentView.findViewById<TabLayout>(R.id.tabs_type_selector).addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab?) {
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                    }

                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        noticeboard?.let {
                            showItemType =  if (tab?.position == 0) NoticeboardItemType.EVENT else NoticeboardItemType.NEWS
                            updateVisibleItems(it)
                        }
                    }

                })
        }

        theme.applyColorToView("$themePrefix.background_color", recyclerView)

        setTitle(Localiser.stringForIdentifier("EventsTitle"))
    }

    override fun onResume() {
        super.onResume()

        // Read before loadNoticeboard, because that call reassigns noticeboard.
        val noticeboardAlreadyLoaded = (noticeboard != null)

        // The returned value is stored at once. The callback replaces it and re-renders only when
        // the load succeeds with a non-null board, so a failure leaves the current list on screen.
        noticeboard = noticeboardManager.loadNoticeboard { noticeboard, success, error ->
            if (success && noticeboard != null) {
                this.noticeboard = noticeboard

                updateVisibleItems(noticeboard)
            }
        }

        // Only on the first resume is the returned board rendered here; later resumes wait for the
        // callback.
        if (!noticeboardAlreadyLoaded) {
            noticeboard?.let { nb ->
                updateVisibleItems(nb)
            }
        }
    }

    private fun showItemLink(item: NoticeboardItem) {
        // Items without a url do nothing when tapped.
        val url = item.url ?: return

        val activity = this.activity ?: return
        if (!activity.isFinishing) {
            // handleUrl reports whether it could open the url; false leads to the update prompt.
            val handled = handleUrl(activity, false, url, null, null)

            if (!handled) {
                showMissingContentAlert()
            }
        }
    }

    private fun showMissingContentAlert() {
        val ctx = context ?: return
        val activity = this.activity

        if (activity == null || !activity.isFinishing) {
            // prompt the user to update
            val alertDialog = AlertDialog.Builder(ctx).apply {
                setTitle(theme.getString("$themePrefix.missing_content_title"))
                setMessage(theme.getString("$themePrefix.missing_content_body"))
                setNeutralButton(Localiser.stringForIdentifier("UpdateNow")) { dialog, which ->
                    val mainActivity = this@NoticeboardFragment.activity as? MainActivity
                    // Uses MainActivity.startUpdate when hosted there, otherwise launches
                    // UpdaterActivity directly.
                    mainActivity?.startUpdate(false) ?: startActivity(Intent(ctx, UpdaterActivity::class.java))
                }
                setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
            }
            alertDialog.show()
        }
    }

    private fun updateVisibleItems(noticeboard: Noticeboard) {
        visibleItems = sortedNoticeboardItems(noticeboard, showItemType)
        viewAdapter.updateItems(visibleItems)

        if (visibleItems.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            // A themed empty_all message overrides the per-type messages.
            emptyLabel.text = if (theme.has("$themePrefix.empty_all")) {
                theme.getString("$themePrefix.empty_all")
            } else if (showItemType == NoticeboardItemType.NEWS) {
                theme.getString("$themePrefix.empty_news")
            } else {
                theme.getString("$themePrefix.empty_events")
            }
        }
        else {
            emptyView.visibility = View.GONE
        }

    }

    // get our items sorted and trimmed by date
    private fun sortedNoticeboardItems(noticeboard: Noticeboard, showItemType: NoticeboardItemType): List<NoticeboardItem> {
        // Today's bounds are taken in the device's default calendar and time zone.
        val now = Date()
        val start = startOfDay(now)
        val end = endOfDay(now)

        val disableTabs = theme.getBoolean("$themePrefix.disable_tabs")

        // For example, if today is 10 May: a news item starting 10 May 18:00 shows even in the
        // morning, because it is compared with the end of the day. An event ending 9 May 23:00 is
        // hidden. An event with no end that starts at 10 May 00:00 shows, but one that started 9
        // May with no end is hidden.
        return noticeboard.data
                .filter { disableTabs ||
                        (it.type == showItemType &&
                        (if (it.type == NoticeboardItemType.NEWS) {
                            // news items are shown once they have started, up to the end of today
                            it.start < end
                        } else {
                            // we're displaying events
                            // if no end date, show if event starts today or later
                            // if end date, show if end date is not before the start of today
                            it.end?.let { it -> it >= start } ?: (it.start >= start)
                        })) }
                .sortedWith(Comparator { a, b ->
                    if (showItemType == NoticeboardItemType.NEWS) {
                        // News is ordered newest start first.
                        b.start.compareTo(a.start)
                    }
                    else{
                        // Events are ordered soonest start first; this order also applies when
                        // tabs are disabled, because showItemType stays EVENT without tab changes.
                        a.start.compareTo(b.start)
                    }
                })
    }

    /**
     * Moves the time to midnight of the same day, e.g. 14:30:12 becomes 00:00:00.000.
     */
    private fun startOfDay(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)

        return cal.time
    }

    /**
     * Moves the time to the last millisecond of the day, 23:59:59.999. News uses a strict
     * less-than against this, so an item starting at exactly that millisecond is excluded.
     */
    private fun endOfDay(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.SECOND, 59)
        cal.set(Calendar.MILLISECOND, 999)

        return cal.time
    }


    /**
     * Layout inflated by BaseFragment, which supplies lyt_empty, txt_empty, rcv_noticeboard_items
     * and tabs_type_selector.
     */
    override fun getContentLayout(): Int = R.layout.activity_noticeboard

}
