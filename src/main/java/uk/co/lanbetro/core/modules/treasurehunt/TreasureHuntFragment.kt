/*
 * Shows a treasure hunt as a two-column grid of item images, where items tied to a beacon stay
 * locked until that beacon is seen close by. setupContentLayout loads the hunt bundle, decides
 * whether the intro panel shows, and builds the grid, so it must run before onResume, which needs
 * the adapter. While resumed, a handler refreshes the grid every 5 seconds and a BeaconFinder
 * reports sightings into foundBeacons with a timestamp. updateAdapter turns the bundle's unlock
 * state and those timestamps into the lists the adapter draws from. Tapping a nearby locked item
 * unlocks it, and once the reward check passes the hunt's reward is made available and offered in
 * a dialog.
 */
package uk.co.lanbetro.core.modules.treasurehunt

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.model.TreasureHuntBundle
import uk.co.lanbetro.core.model.TreasureHuntItem
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.modules.beacons.Beacon
import uk.co.lanbetro.core.modules.beacons.BeaconManager
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class TreasureHuntFragment : BaseFragment() {

    companion object {
        val HUNT_ID_EXTRA: String = "HUNT_ID_EXTRA"
    }

    private lateinit var treasureHunt: TreasureHuntBundle
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ItemImageAdapter
    private lateinit var huntLayout: ViewGroup
    private lateinit var infoLayout: ViewGroup

    private var treasureHuntBeaconFinder: BeaconFinder? = null
    private val foundBeacons = mutableMapOf<String, Date>()
    private val updateHandler = Handler()
    /**
     * The theme value is in seconds and is turned into milliseconds here; for example 30 gives
     * 30000, so a sighting counts as in range for 30 seconds.
     */
    private val beaconExpiry = Theme.getInstance().getInt("modules.treasure_hunt.beacon_expiry") * 1000

    override fun getContentLayout() = R.layout.activity_treasure_hunt

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = context ?: return
        setHasOptionsMenu(true)

        // The hunt layout and the recycler view share the id llt_treasure_items, so hiding
        // huntLayout hides the grid itself.
        huntLayout = contentView?.findViewById<ViewGroup>(R.id.llt_treasure_items) as ViewGroup
        infoLayout = contentView!!.findViewById(R.id.llt_treasure_intro)

        // Intro data
        val overlay = contentView.findViewById<View>(R.id.v_overlay)
        overlay.setBackgroundColor(Theme.getInstance().getColor("modules.treasure_hunt.overlay_color"))
        overlay.alpha = Theme.getInstance().getFloat("modules.treasure_hunt.overlay_alpha")

        val previousPrefs = AppPreferences(context)
        // The flag is set the first time the intro is shown, so the intro opens by itself only
        // once; after that it is reached through the info menu action.
        if (previousPrefs.isTreasureHuntIntroShown) {
            // The introduction has been seen before
            infoLayout.visibility = View.GONE
        } else {
            AppPreferences(context).isTreasureHuntIntroShown = true
            huntLayout.visibility = View.GONE
            AnalyticsManager.event(AnalyticsEvent("HuntIntroViewed", null, null))
        }

        val titleTextView = contentView.findViewById<TextView>(R.id.txt_info_title)
        Theme.getInstance().setFontSizeSp("modules.treasure_hunt.intro_title_font", titleTextView)
        titleTextView.setTextColor(Theme.getInstance().getColor("modules.treasure_hunt.intro_title_color"))
        titleTextView.text = Theme.getInstance().getString("modules.treasure_hunt.intro_title")

        val introTextView = contentView.findViewById<TextView>(R.id.txt_info_body)
        Theme.getInstance().setFontSizeSp("modules.treasure_hunt.intro_body_font", introTextView)
        introTextView.setTextColor(Theme.getInstance().getColor("modules.treasure_hunt.intro_body_color"))
        introTextView.text = Theme.getInstance().getString("modules.treasure_hunt.intro_body")

        val dismissButton = contentView.findViewById<Button>(R.id.btn_dismiss)
        Theme.getInstance().themeButton(dismissButton, null)
        dismissButton.text = Theme.getInstance().getString("modules.treasure_hunt.intro_dismiss")

        val background = contentView.findViewById<ImageView>(R.id.img_background)
        background
            .setImageResource(Theme.getInstance().getDrawableResource(context, "modules.treasure_hunt.intro_background"))

        dismissButton.setOnClickListener {
            infoLayout.visibility = View.GONE
            huntLayout.visibility = View.VISIBLE
        }

        // Populate hunt item data
        val huntId = getArgumentString(HUNT_ID_EXTRA, null)
        // With no hunt id argument, the first stored treasure hunt bundle is used, and first()
        // throws if there is none.
        treasureHunt = if (huntId == null) {
            LanbeTroBundleManager.getBundles(
                context,
                TreasureHuntBundle.CONTAINER,
                TreasureHuntBundle.TYPE,
                TreasureHuntBundle::class.java
            ).first()
        } else {
            LanbeTroBundleManager.getBundle(
                context,
                huntId,
                TreasureHuntBundle.CONTAINER,
                TreasureHuntBundle.TYPE,
                TreasureHuntBundle::class.java
            ) as TreasureHuntBundle
        }

        recyclerView = contentView.findViewById(R.id.llt_treasure_items)
        val layoutManager = GridLayoutManager(context, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The item count used here must match getItemViewType so that the full-width cell also
            // gets the wide layout. For example, with 5 items, position 4 spans both columns and
            // the rows hold 2, 2 and 1 items.
            override fun getSpanSize(position: Int): Int {
                // Make the last item span both columns when we have an odd number of items
                return if (position == treasureHunt.items.size - 1 && treasureHunt.items.size % 2 == 1) {
                    2
                } else {
                    1
                }
            }
        }

        recyclerView.layoutManager = layoutManager

        adapter = ItemImageAdapter(context, treasureHunt, treasureHunt.items)
        // The adapter hands back a position, which is turned into an item from the same list the
        // adapter was built with.
        adapter.onClickListener = { itemSelected(treasureHunt.items[it]) }

        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        val context = context ?: return

        // Start periodically updating the UI
        updateAdapter()
        startPeriodicUpdate()

        // See if we still need to show the alert that they have unlocked the reward
        if (shouldUnlockReward()) {
            allItemsUnlocked()
        }

        // Monitor for hunt clues
        treasureHuntBeaconFinder = BeaconFinder(context, getTreasureHuntBeaconsToFind())
        // The finder only watches beacons that are named by hunt items and also found in the
        // beacon configuration.
        treasureHuntBeaconFinder?.start { beacon, immediate ->
            onTreasureHuntBeaconFound(beacon, immediate)
        }
    }

    override fun onPause() {
        // Passing null drops every pending refresh, which ends the self-rescheduling loop in
        // startPeriodicUpdate; without it the loop would keep touching the adapter while paused.
        updateHandler.removeCallbacksAndMessages(null)
        treasureHuntBeaconFinder?.stop()
        treasureHuntBeaconFinder = null
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_treasure_hunt, menu)
    }

    /**
     * The info action brings back the intro panel, and its dismiss button shows the grid again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> {
                // Show the introduction
                infoLayout.visibility = View.VISIBLE
                huntLayout.visibility = View.GONE
                return true
            }
            R.id.action_reset -> {
                // Reset hunt
                confirmResetTreasureHunt()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun confirmResetTreasureHunt() {
        AlertDialog.Builder(context)
            .setTitle(Theme.getInstance().getString("modules.treasure_hunt.reset_title"))
            .setMessage(Theme.getInstance().getString("modules.treasure_hunt.reset_body"))
            .setPositiveButton(Theme.getInstance().getString("modules.treasure_hunt.reset_reset")) { _, _ ->
                resetTreasureHunt()
            }
            .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
            .show()
    }

    /**
     * Only the bundle's unlock state is cleared; sighting timestamps in foundBeacons stay, so
     * items whose beacon was seen recently still show as nearby.
     */
    private fun resetTreasureHunt() {
        treasureHunt.reset()
        updateAdapter()
    }

    /**
     * Each tick posts the next one, so refreshes continue until onPause removes the callbacks.
     */
    private fun startPeriodicUpdate() {
        // Update the views every 5 seconds
        updateHandler.postDelayed({
            updateAdapter()
            startPeriodicUpdate()

            // Cycle the beacon finder: stop it if running, otherwise start it again
            val finder = treasureHuntBeaconFinder
            // Each tick flips the finder between stopped and started, so scanning runs in
            // alternating 5-second windows: on at resume, off at 5 s, on again at 10 s, and so on.
            if (finder != null) {
                if (finder.isStarted) {
                    finder.stop()
                } else {
                    finder.start { beacon, immediate ->
                        onTreasureHuntBeaconFound(beacon, immediate)
                    }
                }
            }
        }, 5000)
    }

    /**
     * Items without a beacon id, or whose id matches no configured beacon, add nothing. An item's
     * beacon id is matched against the internal IDs of the configured beacons, and the first match
     * is used.
     */
    private fun getTreasureHuntBeaconsToFind(): List<Beacon> {
        val beaconsToFind = mutableListOf<Beacon>()
        val beacons = BeaconManager.configuration.beacons
        treasureHunt.items.forEach {
            it.beacon?.let { beaconId ->
                beacons.firstOrNull { candidate -> candidate.internalID == beaconId }?.let { candidate ->
                    beaconsToFind.add(candidate)
                }
            }
        }

        return beaconsToFind
    }

    /**
     * Only sightings with a non-null beacon and immediate set to true are recorded. Each one
     * overwrites the previous time, so expiry counts from the latest sighting. The grid is
     * refreshed on every callback either way.
     */
    internal fun onTreasureHuntBeaconFound(beacon: Beacon?, immediate: Boolean) {
        if (beacon != null && immediate) {
            Log.d("BeaconManager", "Treasure hunt beacon found ${beacon.internalID}")
            foundBeacons[beacon.internalID] = Date()
        }
        updateAdapter()
    }

    /**
     * Returns false when the hunt has no reward, the rewards bundle can't be loaded, or the reward
     * is already available. Otherwise it compares the adapter's unlocked id count with the number
     * of items that have a beacon.
     */
    private fun shouldUnlockReward(): Boolean {
        // Is there a reward for this treasure hunt?
        val rewardId = treasureHunt.rewardId ?: return false

        // Is this reward not already available?
        val bundleId: String = Theme.getInstance().getString("modules.rewards.bundle")
        val rewardBundle = LanbeTroBundleManager.getBundle(
            context,
            bundleId,
            RewardBundle.CONTAINER,
            RewardBundle.TYPE,
            RewardBundle::class.java
        ) ?: return false
        if (rewardBundle.isRewardAvailable(rewardId)) return false

        // Is everything unlocked?
        return adapter.getUnlockedItemIds().size ==
                treasureHunt.items.filter { it.beacon != null }.count()
    }

    /**
     * The reward is made available before it is looked up. If the rewards list has no matching
     * entry, it stays available but no dialog appears, and the next shouldUnlockReward check
     * returns false.
     */
    private fun allItemsUnlocked() {
        val rewardId = treasureHunt.rewardId ?: return
        val bundleId: String = Theme.getInstance().getString("modules.rewards.bundle")
        val rewardBundle = LanbeTroBundleManager.getBundle(
            context,
            bundleId,
            RewardBundle.CONTAINER,
            RewardBundle.TYPE,
            RewardBundle::class.java
        ) ?: return

        rewardBundle.makeRewardAvailable(rewardId)
        val reward = rewardBundle.rewards.firstOrNull { it.rewardId == rewardId } ?: return

        AlertDialog.Builder(context)
            .setTitle(Theme.getInstance().getString("modules.treasure_hunt.complete_title"))
            .setMessage(Theme.getInstance().getString("modules.treasure_hunt.complete_body"))
            .setPositiveButton(Theme.getInstance().getString("modules.treasure_hunt.complete_see_reward_now")) { _, _ ->
                showReward(bundleId, reward)
            }
            .setNegativeButton(Theme.getInstance().getString("modules.treasure_hunt.complete_see_reward_later"), null)
            .show()
    }

    /**
     * The reward screen gets the bundle id and the reward id as extras.
     */
    private fun showReward(bundleId: String, reward: Reward) {
        // Show the reward activity
        val intent = Intent(context, RewardDescriptionActivity::class.java)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID, bundleId)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_ID, reward.rewardId)
        startActivity(intent)
    }

    private fun updateAdapter() {
        // Unlocked ids come from the state stored in the bundle. Nearby ids come only from
        // sighting timestamps and are lost when the fragment is recreated.
        adapter.setUnlockedItemIds(treasureHunt.items.filter { treasureHunt.isItemUnlocked(it) }.map { it.itemId })
        adapter.setNearbyItemIds(treasureHunt.items.filter { it.beacon != null && isBeaconInRange(it.beacon) }.map { it.itemId })
        adapter.notifyDataSetChanged()
    }

    /**
     * For example, with a 30000 ms expiry, a beacon last seen 12000 ms ago is in range, and one
     * seen 45000 ms ago is not.
     */
    private fun isBeaconInRange(beaconId: String): Boolean {
        return if (foundBeacons.containsKey(beaconId)) {
            // Was the beacon seen recently enough to still count as in range?
            Date().time - foundBeacons[beaconId]!!.time < beaconExpiry
        } else {
            false
        }
    }

    /**
     * Unlocking needs a current sighting, but after that the item stays open without the beacon
     * until the hunt is reset.
     */
    private fun itemSelected(treasureHuntItem: TreasureHuntItem) {
        if (treasureHuntItem.beacon == null) {
            // Items with no trigger beacon can be viewed immediately
            showItem(treasureHuntItem)
        } else {
            if (treasureHunt.isItemUnlocked(treasureHuntItem)) {
                // If it's already unlocked then we can show it
                showItem(treasureHuntItem)
            } else {
                if (isBeaconInRange(treasureHuntItem.beacon)) {
                    // The beacon is nearby, so unlock and show it
                    treasureHunt.unlockItem(treasureHuntItem)
                    showItem(treasureHuntItem)
                } else {
                    // The beacon is not in range so show the user an alert
                    quickAlert(Theme.getInstance().getString("modules.treasure_hunt.item_not_unlocked_text"))
                }
            }
        }
    }

    /**
     * Does nothing when the fragment is no longer attached to an activity.
     */
    private fun showItem(treasureHuntItem: TreasureHuntItem) {
        val activity = activity ?: return
        handleUrl(activity, false, treasureHuntItem.url, null, null)
    }

    /**
     * Draws each item's image dimmed and padlocked according to the id lists that the fragment
     * pushes through the setters before calling notifyDataSetChanged. The adapter holds no unlock
     * logic of its own.
     */
    private class ItemImageAdapter(
        context: Context,
        private val treasureHunt: TreasureHuntBundle,
        private val items: List<TreasureHuntItem>
    ) : RecyclerView.Adapter<ItemImageViewHolder>() {
        var onClickListener: ((Int) -> Unit)? = null
        var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Both lists are replaced whole on each update, not changed in place, and they start empty
         * until the first updateAdapter.
         */
        private var unlockedItemIds = emptyList<String>()
        private var nearbyItemIds = emptyList<String>()

        fun getUnlockedItemIds() = unlockedItemIds
        fun setUnlockedItemIds(unlocked: List<String>) {
            unlockedItemIds = unlocked
        }

        fun getNearbyItemIds() = nearbyItemIds
        fun setNearbyItemIds(nearby: List<String>) {
            nearbyItemIds = nearby
        }

        /**
         * View type 0 uses the standard half-width cell. Type 1 is used only for the odd last item
         * that spans both columns.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemImageViewHolder {
            return if (viewType == 0) {
                val item = inflater.inflate(R.layout.std_treasure_item, parent, false) as ViewGroup
                ItemImageViewHolder(item)
            } else {
                val item = inflater.inflate(R.layout.treasure_item, parent, false) as ViewGroup
                ItemImageViewHolder(item)
            }
        }

        override fun onBindViewHolder(holder: ItemImageViewHolder, position: Int) {
            val item = items[position]

            val imageName = item.imageName
            val f = treasureHunt.getImagePath(imageName)
            // If the image file can't be decoded, decodeFile gives null and the image view is left
            // empty.
            val bitmap = BitmapFactory.decodeFile(f.absolutePath)
            holder.imageView.setImageBitmap(bitmap)

            // If there is a beacon and it's not unlocked, then show it as distinctly locked
            // If there is no beacon then obviously don't add the distinctness
            holder.imageView.alpha = if (
                item.beacon == null ||
                unlockedItemIds.contains(item.itemId) ||
                nearbyItemIds.contains(item.itemId)
            ) {
                1.0f
            } else {
                Theme.getInstance().getDouble("modules.treasure_hunt.locked_alpha").toFloat()
            }

            // If there is a beacon but it hasn't been unlocked then show the padlock.
            // If there is no beacon or it's unlocked then don't show the padlock.
            holder.padlock.visibility = if (
                item.beacon == null ||
                unlockedItemIds.contains(item.itemId)
            ) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }

            // The listener is copied on every bind, so a recycled holder always calls the current
            // one.
            holder.onClickListener = onClickListener
        }

        override fun getItemViewType(position: Int): Int {
            return if (items.size % 2 == 1 && position == items.size - 1) {
                1
            } else {
                0
            }
        }

        override fun getItemCount() = items.size
    }

    /**
     * A click passes the holder's current adapter position, not the position it was first bound
     * at, so moved rows still map to the right item.
     */
    class ItemImageViewHolder(item: ViewGroup) : RecyclerView.ViewHolder(item) {
        val imageView: ImageView = itemView.findViewById(R.id.img_item)
        val padlock: ImageView = itemView.findViewById(R.id.img_padlock)
        var onClickListener: ((Int) -> Unit)? = null

        init {
            item.setOnClickListener {
                onClickListener?.invoke(adapterPosition)
            }
        }
    }
}
