/*
 * Shows a trail explorer with map and list tabs, plus a bottom sheet of audio mini players and an
 * info button for the place whose audio is playing or whose pin was chosen. onViewCreated loads
 * trail and place bundles named in the arguments into an ExploreDataSource held by an
 * activity-scoped view model. onStart collects the view model's events, and onResume listens for
 * audio broadcasts. Both paths rebuild the sheet: clearBottomSheet removes the earlier players
 * tracked in audioPlayerFragmentTags, then showActionsList adds new ones, while
 * constructingActionsList blocks overlapping builds. The options menu starts, pauses or resets the
 * primary trail through TrailCompletionManager and broadcasts the change.
 */
package uk.co.lanbetro.core.modules.explore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentItem
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.audio.AudioMiniPlayerFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.theme.Theme

// BaseFragment provides the audioServiceBridge.
class ExploreFragment : BaseFragment() {

    /**
     * Argument keys whose string lists of bundle ids are read in onViewCreated.
     */
    companion object {
        const val TRAIL_BUNDLE_IDS_ARG = "TRAIL_BUNDLEIDS_ARG"
        const val PLACE_BUNDLE_IDS_ARG = "PLACE_BUNDLEIDS_ARG"
    }

    /**
     * Assigned in onViewCreated from the first trail's title, falling back to "Trail", and applied
     * as the activity title in onResume.
     */
    private lateinit var exploreTitle: String

    /**
     * Scoped to the host activity, so the data source set here is the same instance its other
     * users observe.
     */
    private val viewModel: ExploreViewModel by activityViewModels()
    /**
     * Collection of the view model's events, launched in onStart and cancelled in onStop.
     */
    private var job: Job? = null

    private lateinit var bottomSheet: LinearLayout
    private lateinit var bottomSheetActions: LinearLayout
    private lateinit var bottomSheetTitle: TextView
    /**
     * Bundle id behind the sheet's current content, compared with a pin identifier so the same pin
     * is not rebuilt while the sheet is visible.
     */
    private var currentBottomSheetPlaceId: String? = null
    /**
     * Tags of the mini-player fragments now in the sheet, in ascending numeric order, because
     * nextTagForBottomSheet builds each new tag from the last one.
     */
    private val audioPlayerFragmentTags = mutableListOf<String>()
    /**
     * True from the start of a build until its fragments commit; requests arriving in that window
     * are dropped, not queued.
     */
    private var constructingActionsList = false

    /**
     * Any audio update re-syncs the sheet with whatever the audio service is now playing.
     */
    private val audioUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            autoShowBottomSheet()
        }
    }

    override fun getContentLayout(): Int = R.layout.fragment_explore

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Without a view nothing is set up.
        contentView ?: return

        // Configure view pager
        val pager = contentView.findViewById<ViewPager2>(R.id.viewpager)
        // Swiping is off, so pages change only through the tabs.
        pager.adapter = ExploreAdapter(this)
        pager.isUserInputEnabled = false // Disable swiping (YUCK!)

        // Configure tabs
        val layout = contentView.findViewById<TabLayout>(R.id.tab_layout)
        // Position 0 is titled "Map" and every other position "List".
        val tabLayoutMediator = TabLayoutMediator(layout, pager) { tab, position ->
            tab.text = if (position == 0)  "Map" else "List"
        }
        tabLayoutMediator.attach()

        bottomSheet = contentView.findViewById(R.id.bottom_sheet)
        // bottomSheet must be found before this call; the sheet stays hidden until playing audio
        // or an event fills it.
        closeBottomSheet()
        bottomSheetActions = contentView.findViewById(R.id.bottom_sheet_actions)
        bottomSheetTitle = contentView.findViewById(R.id.bottom_sheet_title)
        val closeImageButton = contentView.findViewById<ImageButton>(R.id.bottom_sheet_close)
        // With the close button hidden, the sheet closes only through autoShowBottomSheet when no
        // audio matches a visible pin.
        closeImageButton.visibility = GONE

        // Menu for the trail controls
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Populate the viewmodel with a datasource
        val context = context ?: return
        // Ids whose bundle fails to load are dropped by mapNotNull.
        val trailBundles = getArgumentStringList(TRAIL_BUNDLE_IDS_ARG)
            .mapNotNull { bundleId -> LanbeTroBundleManager.getBundle(context, bundleId, "Trails", null, TrailBundle::class.java) }
        val placeBundleIdsFromTrails = trailBundles.flatMap { it.placeIdsWithLinkedWaypoints.toList() }
        val placeBundleIdsFromArgs = getArgumentStringList(PLACE_BUNDLE_IDS_ARG)?.toList() ?: listOf()
        // The set removes duplicates, so a place named in the arguments and also linked from a
        // trail is loaded once; argument ids come first in iteration order.
        val placeBundleIds = (placeBundleIdsFromArgs + placeBundleIdsFromTrails).toSet()
        val placeBundles = placeBundleIds.mapNotNull { placeBundleId -> LanbeTroBundleManager.getBundle(context, placeBundleId, "PageBundles", "place", PageBundle::class.java) }
        // Only the first trail counts as primary, here for the title and later for the trail menu.
        val primaryTrailBundle = trailBundles.getOrNull(0)
        exploreTitle = primaryTrailBundle?.title ?: "Trail"
        val filter: MapListFilter = ExploreMapListFilter()
        val dataSource = ExploreDataSource(context, trailBundles, placeBundles, filter, style = MapStyle.fromTheme(Theme.getInstance()))
        viewModel.setDataSource(dataSource)
    }

    override fun onResume() {
        super.onResume()

        // Set the title
        activity?.title = exploreTitle

        // Start listening for audio status updates so that the bottom sheet follows the playing audio
        context?.let {
            // Registered here and removed in onPause, so the sheet follows audio only while the
            // fragment is resumed.
            LocalBroadcastManager.getInstance(it).registerReceiver(audioUpdateReceiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"));
        }
        // Broadcasts sent while paused were missed, so the sheet is synced at once.
        autoShowBottomSheet()
    }

    override fun onPause() {
        super.onPause()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(audioUpdateReceiver);
        }
    }

    override fun onStart() {
        super.onStart()

        // Listen for eventsFlow from the viewmodel
        job = viewModel.getEventsFlow().onEach { event ->
            when (event) {
                is ExploreViewModel.Event.ShowActionsList -> showActionsList(event.waypointPin)
                is ExploreViewModel.Event.PlayPrimaryAudio -> playPrimaryAudio(event.waypointPin)
                is ExploreViewModel.Event.ShowInfo -> showInfo(event.pin)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onStop() {
        super.onStop()
        job?.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_explore, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Without a primary trail the menu items keep their inflated visibility.
        val trailBundleId = viewModel.dataSource.value?.primaryTrail()?.bundleId ?: return
        val context = context ?: return
        val activeTrailId = TrailCompletionManager(context).activeTrail()
        // Exactly one of pause and continue is shown: pause when this trail is the active one,
        // continue otherwise.
        val trailIsActive = activeTrailId == trailBundleId
        menu.findItem(R.id.action_pause_trail).isVisible = trailIsActive
        menu.findItem(R.id.action_continue_trail).isVisible = !trailIsActive
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false
        val context = context ?: return false
        val trailCompletionManager = TrailCompletionManager(context)
        val trailBundleId = viewModel.dataSource.value?.primaryTrail()?.bundleId

        // Without a primary trail every item is passed to the superclass.
        if (trailBundleId != null) {
            when (item.itemId) {
                R.id.action_reset_trail -> {
                    // The audio queue is cleared before progress is reset, then the trail is
                    // started again so it stays active.
                    audioServiceBridge.boundService?.clearQueue()
                    trailCompletionManager.resetTrail(trailBundleId)
                    trailCompletionManager.startTrail(trailBundleId)
                    handled = true
                }
                R.id.action_continue_trail -> {
                    trailCompletionManager.startTrail(trailBundleId)
                    handled = true
                }
                R.id.action_pause_trail -> {
                    trailCompletionManager.stopTrail()
                    handled = true
                }
            }
        } else {
            // A true result from the superclass also triggers the refresh below.
            handled = super.onOptionsItemSelected(item)
        }

        // Reload the mapFragment if the trail status has changed
        if (handled) {
            // Rebuilds the menu through onPrepareOptionsMenu so pause and continue swap, then
            // tells other receivers and the view model that the trail state changed.
            activity?.invalidateOptionsMenu()
            val updateIntent = Intent(TrailCompletionManager.TRAIL_UPDATED_BROADCAST)
            LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent)
            viewModel.trailUpdated()
        }

        return handled
    }

    private fun showBottomSheet() {
        bottomSheet.visibility = VISIBLE
    }

    private fun closeBottomSheet() {
        bottomSheet.visibility = GONE
    }

    /**
     * The service may not be bound yet in onResume, so the sheet is synced again once the bridge
     * starts.
     */
    override fun onAudioServiceBridgeStart() {
        super.onAudioServiceBridgeStart()
        autoShowBottomSheet()
    }

    private fun autoShowBottomSheet() {
        // No bound service or no current request closes the sheet.
        val audioRequest = audioServiceBridge.boundService?.status()?.request
        if (audioRequest == null) {
            closeBottomSheet()
            return
        }
        // The playing request is matched to a visible pin whose identifier equals its bundle id;
        // with no match the sheet closes.
        val pin = viewModel.dataSource.value?.visibleWaypointPins()?.firstOrNull {
            it.identifier == audioRequest.bundleId
        }

        pin?.let {
            showActionsList(it)
        } ?: closeBottomSheet()
    }

    private fun showActionsList(waypointPin: WaypointPin) {
        if (bottomSheet.visibility == VISIBLE&& currentBottomSheetPlaceId == waypointPin.identifier) {
            return // Already shown this one
        }

        if (constructingActionsList) {
            return // Already being built
        }
        constructingActionsList = true

        // The flag must be reset on this early return, or every later build would be refused.
        val placeBundle = viewModel.dataSource.value?.placeBundle(waypointPin) ?: run {
            constructingActionsList = false
            return
        }
        currentBottomSheetPlaceId = placeBundle.bundleId
        bottomSheetTitle.text = waypointPin.title

        // Old players and views are removed first, and the new content is built in the callback
        // once that removal has finished.
        clearBottomSheet {
            val transaction = childFragmentManager.beginTransaction()

            var showInfo = false
            // Each audio item gets its own mini player, all added in one transaction.
            viewModel.dataSource.value?.placeBundle(waypointPin)?.let { place ->
                place.contentItems?.let { contentItems ->
                    contentItems.filter { it.type == ContentType.AUDIO }.forEach { contentItem ->
                        addAudioPlayerToBottomSheet(placeBundle = placeBundle, contentItem = contentItem, transaction = transaction)
                    }
                    // Other content than audio is reached through the info button
                    if (contentItems.any { it.type != ContentType.AUDIO }) {
                        showInfo = true
                    }
                }
            }

            // Commit the transaction (ending in showing the sheet)
            if (!transaction.isEmpty) {
                // The info button is added and the sheet shown only after the player fragments
                // commit, and the flag is released only then.
                transaction.runOnCommit {
                    if (showInfo) {
                        addViewInfoButtonToBottomSheet(waypointPin)
                    }
                    showBottomSheet()
                    constructingActionsList = false
                }
                transaction.commit()
            } else {
                // With no audio items there is nothing to commit, so the sheet is finished at
                // once.
                if (showInfo) {
                    addViewInfoButtonToBottomSheet(waypointPin)
                }
                showBottomSheet()
                constructingActionsList = false
            }
        }
    }

    private fun playPrimaryAudio(waypointPin: WaypointPin) {

    }

    private fun showInfo(pin: Pin) {
        val context = context ?: return
        // No activity is started from one that is finishing.
        if (this.activity?.isFinishing == true) {
            return
        }
        val intent = Intent(context, RichContentActivity::class.java)
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", pin.identifier)
        startActivity(intent)
    }

    private fun addAudioPlayerToBottomSheet(
        placeBundle: PageBundle,
        contentItem: ContentItem,
        transaction: FragmentTransaction
    ) {
        val playbackRequest = AudioPlaybackRequest.forPlace(placeBundle, contentItem)
        val audioFragment = AudioMiniPlayerFragment.newInstance(
            request = playbackRequest,
            border = false
        )
        // Tags are "0", "1", "2" and so on, so each must stay a decimal integer string.
        val tag = this.nextTagForBottomSheet()
        transaction.add(R.id.bottom_sheet_actions, audioFragment, tag)
        // Recorded so clearBottomSheet can find and remove this player later.
        audioPlayerFragmentTags.add(tag)
    }

    private fun addViewInfoButtonToBottomSheet(pin: Pin) {
        val context = context ?: return
        val viewInfoButton = Button(context)
        viewInfoButton.text = Localiser.stringForIdentifier("WaypointBottomSheetViewInfo")
        val theme = Theme.getInstance()
        theme.themeButton(viewInfoButton, null)
        viewInfoButton.setOnClickListener { showInfo(pin) }
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // 10 dp of space separates the button from the players above it.
        layoutParams.topMargin = theme.dpToPixels(context, 10)
        layoutParams.marginStart = 0
        layoutParams.marginEnd = 0
        bottomSheetActions.addView(viewInfoButton, layoutParams)
    }

    /**
     * With tags ["0", "1"] the result is "2"; with none it is "0". The list is emptied in
     * clearBottomSheet, so numbering restarts at 0 on each rebuild.
     */
    private fun nextTagForBottomSheet(): String {
        val lastTag = audioPlayerFragmentTags.lastOrNull()
        return if (lastTag != null) {
            (lastTag.toInt() + 1).toString()
        } else {
            "0"
        }
    }

    /**
     * Empties the sheet, then calls cleared either after the removal transaction commits or at
     * once when there are no players to remove.
     */
    private fun clearBottomSheet(cleared: () -> Unit) {
        val transaction = childFragmentManager.beginTransaction()
        audioPlayerFragmentTags.forEach { tag ->
            childFragmentManager.findFragmentByTag(tag)?.let { fragment ->
                transaction.remove(fragment)
            }
        }
        audioPlayerFragmentTags.clear()
        if (!transaction.isEmpty) {
            transaction.runOnCommit {
                // The class must match exactly, so only plain TextView and Button views, such as
                // the info button, are removed here; the player fragments' views go with their
                // fragments.
                val viewsToRemove = bottomSheetActions.children.filter { view ->
                    arrayOf<Class<out View>>(TextView::class.java, Button::class.java).contains(view::class.java)
                }
                viewsToRemove.forEach { view ->
                    bottomSheetActions.removeView(view)
                }
                cleared()
            }
            transaction.commit()
        } else {
            // No player fragments to wait for, so the old info button is removed at once.
            bottomSheetActions.removeAllViews()
            cleared()
        }
    }
}
