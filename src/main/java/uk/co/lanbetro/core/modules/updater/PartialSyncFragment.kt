/*
 * Shows the partial-sync screen, where the user picks which content sections to download, can move
 * content to or from a removable SD card, and then starts the updater. setupContentLayout builds
 * the views and hands a mutable selection set to SectionsAdapter, which edits that same set as
 * rows are ticked. The start button goes through startTapped, which may show a mobile-data
 * warning, and then startDownload, which saves the selection and launches the updater activity. A
 * file move sets fileOperationInProgress through operationInProgress, and its callback clears it
 * through operationFinished; start taps are ignored while the flag is set.
 */
package uk.co.lanbetro.core.modules.updater

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.onboarding.PageControlView
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme

class PartialSyncFragment : BaseFragment() {

    private val theme = Theme.getInstance()
    private lateinit var appPreferences: AppPreferences

    private lateinit var headingLabel: TextView
    private lateinit var detailLabel: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var startButton: Button

    private lateinit var pageControl: PageControlView

    private lateinit var viewAdapter: SectionsAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    private lateinit var sdCardCheckbox: CheckBox
    private lateinit var progressBar: ProgressBar
    /**
     * True from the moment a move to or from the SD card is confirmed until the move's callback
     * runs operationFinished.
     */
    private var fileOperationInProgress: Boolean = false
    /**
     * Kept in a field so resetSDCardCheckbox can detach and reattach this same listener around
     * programmatic changes.
     */
    private val checkboxListener = CompoundButton.OnCheckedChangeListener { _, useSDCard ->
        useSDCardChanged(useSDCard)
    }

    @SuppressLint("SetTextI18n")
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) return
        val context = context ?: return
        val activity = activity ?: return

        appPreferences = AppPreferences(context)

        headingLabel = contentView.findViewById(R.id.txtHeading)
        detailLabel = contentView.findViewById(R.id.txtDetail)
        recyclerView = contentView.findViewById(R.id.rcvSections)
        startButton = contentView.findViewById(R.id.btnStartDownload)

        pageControl = contentView.findViewById(R.id.pageControl)

        theme.themeButton(startButton, null)
        startButton.setOnClickListener {
            startTapped()
        }

        // this fragment may be shown on its own
        if (activity.intent.getBooleanExtra("FIRST_TIME", false)) {
            // During onboarding this screen is the last dot of the page control, so 4 pages gives
            // current page 3; with no extra there is 1 page and current page 0.
            pageControl.numberOfPages = activity.intent.getIntExtra("NUM_ONBOARDING_PAGES", 1)
            pageControl.currentPage = pageControl.numberOfPages - 1
        } else {
            pageControl.visibility = View.GONE
        }

        // A mutable copy is needed because the adapter adds and removes ids in this set directly.
        val selectedSectionIds = appPreferences.getPartialSyncSections().toMutableSet()
        val preselectSectionId = activity.intent.getStringExtra("PRESELECT_SECTION")
        // The preselected id is added in memory only and is saved in startDownload, where it
        // counts as a change if it was not already stored.
        if (preselectSectionId != null) {
            selectedSectionIds.add(preselectSectionId)
        }

        headingLabel.text = theme.getString("modules.partial_sync.title")
        detailLabel.text = theme.getString("modules.partial_sync.description")
        startButton.text = theme.getString("modules.partial_sync.button_title")

        val storageContainer: LinearLayout = contentView.findViewById(R.id.lytStorageContainer)
        sdCardCheckbox = contentView.findViewById(R.id.chkUseSDCard)
        progressBar = contentView.findViewById(R.id.proBusy)
        // Stays hidden until a file move starts.
        progressBar.visibility = View.GONE

        if (StorageManager.hasPermission(context)) {
            val storages = StorageManager.getAvailableStorage(context)
            val firstRemovableStorage = storages.firstOrNull { it.isRemovable }
            // The option is offered only with at least two storages, at least one of them
            // removable, such as internal storage plus an SD card.
            if (storages.size >= 2 && firstRemovableStorage != null) {
                // we have a removable storage device available
                resetSDCardCheckbox()
            } else {
                // we don't have a removable storage device available, so this is irrelevant
                // on this device
                storageContainer.visibility = View.GONE
            }
        } else {
            // we can't determine available storage without permission, and obviously without
            // that feature we don't support an SD card
            // on this device
            storageContainer.visibility = View.GONE
        }

        viewManager = LinearLayoutManager(context)
        // These three lists are read in parallel by position, and the adapter takes its row count
        // from the id list.
        val sectionIds = theme.getList("modules.partial_sync.section_ids", String::class.java)
        val sectionNames = theme.getList("modules.partial_sync.section_names", String::class.java)
        val sectionIcons = theme.getList("modules.partial_sync.section_icons", String::class.java)
        viewAdapter = SectionsAdapter(sectionIds, sectionNames, sectionIcons, selectedSectionIds)

        recyclerView = contentView.findViewById<RecyclerView>(R.id.rcvSections).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }
    }

    @SuppressLint("SetTextI18n")
    private fun resetSDCardCheckbox() {
        val context = context ?: return
        // first set change listener to null so that we don't get a 'changed' event when
        // calling setChecked()
        sdCardCheckbox.setOnCheckedChangeListener(null)

        // The box shows where content currently lives, and it is unchecked when there is no
        // current storage.
        val currentStorage = StorageManager.getCurrentStorage(context)
        sdCardCheckbox.isChecked = currentStorage?.isRemovable ?: false

        // then reconnect change listener
        sdCardCheckbox.setOnCheckedChangeListener(checkboxListener)

        // The label uses the free space of the first removable storage; if there is none, the text
        // is left unchanged.
        StorageManager.getAvailableStorage(context).firstOrNull{ it.isRemovable }?.run {
            sdCardCheckbox.text = "Use SD Card for content (" + Formatter.formatFileSize(context, freeSpace) + " available)"
        }
    }

    /**
     * state is the box's new value, which the box already shows before the dialog appears; Cancel
     * or back calls resetSDCardCheckbox, which sets it again from the real current storage.
     */
    private fun useSDCardChanged(state: Boolean) {
        val context = context ?: return
        val builder = AlertDialog.Builder(context)
            .setTitle(Theme.getInstance().getString("modules.partial_sync.title"))
            .setNegativeButton(Localiser.stringForIdentifier("BaseCancel")) { _, _ ->
                // reset to original state of the switch
                resetSDCardCheckbox()
            }
            // Back or a tap outside the dialog also keeps the original state
            .setOnCancelListener { resetSDCardCheckbox() }

        if (state) {
            // user is moving content to SD card
            builder.setMessage("Move any " + Theme.getInstance().getString("app_name") + " content to the SD Card, and store any content downloaded in the future on the SD Card?")
            // OK leaves the box at its new value and hides it until the move's callback shows it
            // again.
            builder.setPositiveButton(Localiser.stringForIdentifier("BaseOK"), { _, _ ->
                operationInProgress()
                // The screen stays locked until StorageManager invokes this callback.
                StorageManager.moveFilesToRemovableStorage(context) { operationFinished() }
            })
        } else {
            // user is moving content from SD card
            builder.setMessage("Move any " + Theme.getInstance().getString("app_name") + " content back to on-device storage from the SD Card?")
            builder.setPositiveButton(Localiser.stringForIdentifier("BaseOK"), { _, _ ->
                operationInProgress()
                StorageManager.moveFilesFromRemovableStorage(context) { operationFinished() }
            })
        }
        builder.show()
    }

    private fun operationInProgress() {
        fileOperationInProgress = true
        progressBar.visibility = View.VISIBLE
        sdCardCheckbox.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the button's space in the layout while it is hidden.
        startButton.visibility = View.INVISIBLE
    }

    /**
     * Reverses every change made by operationInProgress, so a new download or move is possible
     * again.
     */
    internal fun operationFinished() {
        fileOperationInProgress = false
        progressBar.visibility = View.GONE
        sdCardCheckbox.visibility = View.VISIBLE
        startButton.visibility = View.VISIBLE
    }

    private fun startTapped() {
        // Taps are ignored while files are being moved.
        if (fileOperationInProgress) return

        if (isCellularDataActive()) {
            showCellularWarning()
        } else {
            startDownload()
        }
    }

    /**
     * Cancel simply closes the dialog; only the positive button goes on to download.
     */
    private fun showCellularWarning() {
        AlertDialog.Builder(context)
                .setTitle(theme.getString("modules.partial_sync.title"))
                .setMessage(theme.getString("modules.partial_sync.cellular_warning"))
                .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
                .setPositiveButton("Download") { _, _ -> startDownload() }
                .show()
    }

    /**
     * From API 23 on, any active network without Wi-Fi transport counts as mobile data, and no
     * active network gives false. Earlier versions return true whenever Wi-Fi network info exists
     * but is not connected, without checking other networks.
     */
    private fun isCellularDataActive(): Boolean {
        val context = context ?: return false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val currentNetwork = connectivityManager.activeNetwork ?: return false
            val caps = connectivityManager.getNetworkCapabilities(currentNetwork)
            return caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } else {
            @Suppress("DEPRECATION") val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            return networkInfo != null && !networkInfo.isConnected
        }
    }

    private fun startDownload() {
        val originalSelectedIds = appPreferences.getPartialSyncSections()
        // Stored {a} with a preselected b gives {a, b} in the adapter, so this is true unless the
        // user unticks b.
        val selectionChanged = originalSelectedIds != viewAdapter.selectedSectionIds
        appPreferences.setPartialSyncSections(viewAdapter.selectedSectionIds)
        val intent = Intent(context, MagnusUpdaterActivity::class.java)
        // Clearing the task removes this screen and the activities under it, so the updater starts
        // as the root of a new task.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // The flag is true only when the section selection differs from the saved one.
        intent.putExtra("SKIP_UPDATE_CHECK", selectionChanged)
        startActivity(intent)
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_partial
    }
}
