/*
 * Shows the rewards from the bundle named in the theme as a sectioned list: trail-linked rewards
 * in one section and standalone offers in another. setupContentLayout connects the RecyclerView to
 * a single adapter and reads the hide-trail-rewards flag. Each onResume reloads the bundle and
 * trail progress, rebuilds the sections and refreshes the adapter. ListSection binds the header
 * and rows. The two holder classes apply theme fonts and colours once, when each view is created.
 * Tapping a row opens RewardDescriptionActivity with the bundle id and the reward id.
 */
package uk.co.lanbetro.core.modules.rewards

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class RewardsFragment : BaseFragment()
{
    /**
     * One adapter lives for the whole fragment; setupSections empties it and fills it again on
     * each resume.
     */
    private val sectionAdapter = SectionedRecyclerViewAdapter()
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    /**
     * Assigned in setupSections before the bundle loads, so it is set whenever a row exists to be
     * tapped and rewardSelected reads it.
     */
    private lateinit var rewardBundleId: String
    private var hideTrailRewards: Boolean = false

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?)
    {
        (activity ?: return).title = Theme.getInstance().getString("modules.rewards.title")
        // Requires a non-null content view; the two lateinit views must be set here before
        // onResume reaches setupSections.
        recyclerView = contentView!!.findViewById(R.id.rcv_list)
        emptyView = contentView.findViewById(R.id.llt_no_rewards)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = sectionAdapter
        hideTrailRewards = Theme.getInstance().getBoolean("modules.rewards.hide_trail_rewards")
    }

    override fun onResume()
    {
        super.onResume()
        // Rebuilding on each resume re-reads completion counts and reward availability whenever
        // the screen returns.
        setupSections()
        sectionAdapter.notifyDataSetChanged()
    }

    private fun setupSections()
    {
        val context = context ?: return
        // Sections are cleared first so repeated resumes do not stack duplicate sections.
        sectionAdapter.removeAllSections()
        rewardBundleId = Theme.getInstance().getString("modules.rewards.bundle")
        val trailCompletionManager = TrailCompletionManager(context)
        // A rewards bundle that is missing or fails to load shows the empty view.
        val rewardBundle = LanbeTroBundleManager.getBundle(context, Theme.getInstance().getString("modules.rewards.bundle"), RewardBundle.CONTAINER, RewardBundle.TYPE, RewardBundle::class.java) ?: run {
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            return
        }
        // Trail rewards are those with a linked trail bundle id, and offers are those without one;
        // both drop invalid rewards and sort by name, so each row position indexes the same list
        // the click lambda uses.
        val rewards = rewardBundle.rewards.filter { it.linkedTrailBundleId != null && it.isValid() }.sortedBy { it.name }
        val offers = rewardBundle.rewards.filter { it.linkedTrailBundleId == null && it.isValid() }.sortedBy { it.name }
        // The empty view appears only when no shown list has a row; hidden trail rewards do not
        // count.
        val shownCount = offers.size + if (hideTrailRewards) 0 else rewards.size
        emptyView.visibility = if (shownCount == 0) View.VISIBLE else View.GONE
        recyclerView.visibility = if (shownCount > 0) View.VISIBLE else View.GONE
        // The header text takes the singular form only for exactly one trail: 1 gives "1 trail
        // completed", while 0 gives "0 trails completed" and 3 gives "3 trails completed".
        val numberOfCompletedTrails = trailCompletionManager.numberOfCompletedTrails()
        if (!hideTrailRewards)
        {
            // The lambda captures the same sorted list that the section binds, so the position
            // passed back selects the reward shown in that row.
            sectionAdapter.addSection(ListSection(trailCompletionManager, "Trail Rewards", rewards, rewardBundle, { rewardSelected(rewards[it]) }, if (numberOfCompletedTrails == 1) "1 trail completed" else "$numberOfCompletedTrails trails completed"))
        }
        // The offers section is always added and has no detail text, so its header hides the
        // completed-trails line.
        sectionAdapter.addSection(ListSection(trailCompletionManager, "Offers", offers, rewardBundle, { rewardSelected(offers[it]) }))
    }

    private fun rewardSelected(reward: Reward)
    {
        val intent = Intent(context, RewardDescriptionActivity::class.java)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_BUNDLE_ID, rewardBundleId)
        intent.putExtra(RewardDescriptionFragment.EXTRA_REWARD_ID, reward.rewardId)
        startActivity(intent)
    }

    override fun getContentLayout(): Int
    {
        return R.layout.activity_rewards
    }

    /**
     * Binds one headed group of rewards; itemSelected receives the row's index within this
     * section's own list, not the adapter-wide position.
     */
    class ListSection(private val trailCompletionManager: TrailCompletionManager, val heading: String, val list: List<Reward>, private val rewardBundle: RewardBundle, private val itemSelected: (Int) -> Unit, val detail: String? = null) : StatelessSection(R.layout.rewards_list_header, R.layout.rewards_list_item)
    {
        override fun getContentItemsTotal(): Int
        {
            return list.size
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int)
        {
            val itemHolder = holder as ItemViewHolder
            val reward = list[position]
            // A null image path hides the badge, so rows without an image take no space for it.
            val file = reward.imagePath()

            if (file != null)
            {
                // The file is decoded again each time the row is bound.
                itemHolder.rewardBadge.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
                itemHolder.rewardBadge.visibility = View.VISIBLE
            }
            else
            {
                itemHolder.rewardBadge.visibility = View.GONE
            }

            itemHolder.rewardName.text = reward.name
            // "See reward" shows only for trail rewards that the bundle reports as available;
            // offers always show "see offer" instead.
            itemHolder.seeRewardIndicator.visibility = if (reward.linkedTrailBundleId != null && rewardBundle.isRewardAvailable(reward.rewardId)) View.VISIBLE else View.GONE
            itemHolder.seeOfferIndicator.visibility = if (reward.linkedTrailBundleId == null) View.VISIBLE else View.GONE

            // Progress is hidden for offers and for rewards already available, so it shows only
            // for trail rewards still locked.
            if (reward.linkedTrailBundleId == null || itemHolder.seeRewardIndicator.visibility == View.VISIBLE)
            {
                itemHolder.percentComplete.visibility = View.GONE
            }
            else
            {
                // The completion amount is treated as a fraction and truncated: 0.456 becomes
                // 45.6, then 45, giving "45% complete".
                itemHolder.percentComplete.text = "${(trailCompletionManager.trailCompletionAmount(reward.linkedTrailBundleId) * 100).toInt()}% complete"
                itemHolder.percentComplete.visibility = View.VISIBLE
            }

            // The listener is set again on each bind so a recycled view reports the position it
            // now shows.
            itemHolder.rootView.setOnClickListener { itemSelected(position) }
        }
        override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder
        {
            return ItemViewHolder(view!!)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?)
        {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.heading.text = heading
            if (detail != null)
            {
                headerHolder.numberCompleted.text = detail
                headerHolder.numberCompleted.visibility = View.VISIBLE
            }
            else
            {
                headerHolder.numberCompleted.visibility = View.GONE
            }
        }

        override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder
        {
            return HeaderViewHolder(view!!)
        }
    }

    /**
     * Holds the section header views; numberCompleted is shown only when the section has detail
     * text.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val heading: TextView = view.findViewById(R.id.txt_heading)
        val numberCompleted: TextView = view.findViewById(R.id.txt_number_completed)
        init
        {
            heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.rewards.header_font"))
            heading.setTextColor(Theme.getInstance().getColor("modules.rewards.header_color"))
            numberCompleted.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.rewards.trails_completed_font"))
            numberCompleted.setTextColor(Theme.getInstance().getColor("modules.rewards.trails_completed_color"))
        }
    }

    /**
     * Holds one reward row; both indicators use the same theme font and colour keys, and rootView
     * takes the row's click.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val rootView: View = view
        val rewardBadge: ImageView = view.findViewById(R.id.img_reward_badge)
        val rewardName: TextView = view.findViewById(R.id.txt_name)
        val percentComplete: TextView = view.findViewById(R.id.txt_percent_complete)
        val seeRewardIndicator: TextView = view.findViewById(R.id.img_see_reward)
        val seeOfferIndicator: TextView = view.findViewById(R.id.img_see_offer)
        init
        {
            percentComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.rewards.percent_complete_font"))
            percentComplete.setTextColor(Theme.getInstance().getColor("modules.rewards.percent_complete_color"))
            seeRewardIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.rewards.see_offer_reward_font"))
            seeRewardIndicator.setTextColor(Theme.getInstance().getColor("modules.rewards.see_offer_reward_color"))
            seeOfferIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, Theme.getInstance().getFontSize("modules.rewards.see_offer_reward_font"))
            seeOfferIndicator.setTextColor(Theme.getInstance().getColor("modules.rewards.see_offer_reward_color"))
        }
    }
}
