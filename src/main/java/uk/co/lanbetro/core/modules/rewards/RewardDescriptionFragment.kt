/*
 * Shows one reward's details and lets the user redeem it. setupContentLayout first resolves the
 * reward bundle and reward from the fragment arguments, then fills in the header, badge and texts,
 * and labels the redeem button according to whether the bundle reports the reward as available and
 * redeemable. onResume refreshes the linked trail's completed-places count. A tap on redeem goes
 * to redeemRewardStep1, which either points the user to the linked trail, asks for confirmation
 * for single-use rewards, or goes straight to redeemRewardStep2. That step records the redemption
 * and swaps the redeem area for the code area.
 */
package uk.co.lanbetro.core.modules.rewards

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.RewardBundle
import uk.co.lanbetro.core.model.RewardUsage
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment
import uk.co.lanbetro.core.theme.Theme

class RewardDescriptionFragment : BaseFragment() {
    private lateinit var rewardBundle: RewardBundle
    private lateinit var reward: Reward
    private lateinit var completeStatus: TextView
    private lateinit var redeemContainer: ViewGroup
    private lateinit var codeContainer: ViewGroup

    override fun getContentLayout(): Int {
        return R.layout.activity_reward_description
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {

        // Must run before anything below, which reads the lateinit reward and rewardBundle;
        // arguments must carry both extras. A bundle or reward that is not there closes the screen.
        setupData()
        // Checking reward alone is enough, because setupData assigns it only after rewardBundle
        // has been assigned.
        if (!::reward.isInitialized) {
            activity?.finish()
            return
        }

        (contentView?.findViewById<View>(R.id.llt_header) as ViewGroup).setBackgroundColor(Theme.getInstance().getColor("modules.rewards.banner_color"))

        redeemContainer = contentView?.findViewById<View>(R.id.llt_redeem_container) as ViewGroup
        codeContainer = contentView.findViewById<View>(R.id.llt_code_container) as ViewGroup
        // The code stays hidden until redeemRewardStep2 reveals it after redemption.
        codeContainer.visibility = View.GONE


        val img_reward_badge = contentView?.findViewById<View>(R.id.img_reward_badge) as ImageView
        img_reward_badge.setImageBitmap(BitmapFactory.decodeFile(reward.imagePath()?.absolutePath))

        val txt_reward_title = contentView.findViewById<View>(R.id.txt_reward_title) as TextView
        txt_reward_title.text = reward.name

        completeStatus = contentView.findViewById<View>(R.id.txt_complete) as TextView
        // With no linked trail there is no progress to show, and onResume skips filling this text
        // for the same reason.
        if (reward.linkedTrailBundleId == null) {
            completeStatus.visibility = View.GONE
        }

        val txt_summary = contentView.findViewById<View>(R.id.txt_summary) as TextView
        txt_summary.text = reward.description


        val txt_code = contentView.findViewById<View>(R.id.txt_code) as TextView
        txt_code.text = reward.displayCode

        val btn_seetrail = contentView.findViewById<View>(R.id.btn_seetrail) as Button

        if (reward.linkedTrailBundleId == null) {
            btn_seetrail.visibility = View.GONE
        } else {
            // An empty linked id hides the trail button just as null does, but the completion text
            // above still stays visible for it.
            if (reward.linkedTrailBundleId == "") {
                btn_seetrail.visibility = View.GONE
            } else {
                btn_seetrail.setOnClickListener { showTrail() }
                styleButton(btn_seetrail, "modules.rewards.redeem", R.drawable.button_start_trail,  R.drawable.button_disclosure)
            }
        }


        val btn_redeem = contentView.findViewById<View>(R.id.btn_redeem) as Button
        var disclosureRes = R.drawable.button_disclosure
        // Available and redeemable gives "redeem now" with a disclosure icon. Available but not
        // redeemable gives "already redeemed" with no icon (0). Not available gives "locked" for
        // custom-awarder rewards and "not available" for others. The button stays clickable in
        // every case, and redeemRewardStep1 decides what a tap does.
        if (rewardBundle.isRewardAvailable(reward.rewardId)) {
            if (rewardBundle.isRewardRedeemable(reward.rewardId))
                btn_redeem.text = Localiser.stringForIdentifier("RewardRedeemNow")
            else {
                disclosureRes = 0
                btn_redeem.text = Localiser.stringForIdentifier("RewardRedeemAlreadyRedeemed")
            }
        } else {
            if (reward.customAwarder) {
                btn_redeem.text = Localiser.stringForIdentifier("RedeemRewardLocked")
            } else {
                btn_redeem.text = Localiser.stringForIdentifier("RewardNotAvailable")
            }
        }
        styleButton(btn_redeem, "modules.rewards.redeem", R.drawable.button_vouchers_unlocked,  disclosureRes)

        btn_redeem.setOnClickListener { redeemRewardStep1() }
    }

    override fun onResume() {
        super.onResume()

        // The isInitialized check is needed because reward may never have been set. Refreshing
        // here rather than once at setup lets the count pick up places completed while the trail
        // screen was open.
        if (::reward.isInitialized && reward.linkedTrailBundleId != null) {
            val completionManager = TrailCompletionManager(context!!)
            // The text reads as completed over total, for example "3 / 7".
            completeStatus.text = "${completionManager.trailNumberCompletedPlaces(reward.linkedTrailBundleId)} / ${completionManager.trailNumberTotalPlaces(reward.linkedTrailBundleId)}"
        }
    }

    private fun showTrail() {
        val intent = Intent(context, TrailInfoActivity::class.java).apply {
            putExtra(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID, reward.linkedTrailBundleId)
        }
        startActivity(intent)
    }

    private fun redeemRewardStep1() {

        val ctx = context ?: return
        // A reward that is not available yet can only point the user to its trail, and nothing is
        // redeemed on this path.
        if (!rewardBundle.isRewardAvailable(reward.rewardId)) {

            // A custom-awarder reward without a linked trail, or one whose trail is not there,
            // shows no dialog, so the tap does nothing.
            if (!reward.customAwarder || reward.linkedTrailBundleId != null) {
                // If the trail bundle cannot be loaded, the method returns without showing any
                // dialog.
                val trail = LanbeTroBundleManager.getBundle(ctx, reward.linkedTrailBundleId, "Trails", null, TrailBundle::class.java) ?: return
                val alertDlg = AlertDialog.Builder(ctx)
                alertDlg.setTitle("Redeem Reward")
                alertDlg.setMessage("You need to complete the trail '${trail.title}' before this reward is available.")
                alertDlg.setPositiveButton("Show Trail") { _, _ ->
                    showTrail()
                }
                alertDlg.setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
                alertDlg.show()
            }
        } else if (reward.usage == RewardUsage.ONCE) {
            if (rewardBundle.isRewardRedeemable(reward.rewardId)) {
                val alertDlg = AlertDialog.Builder(ctx)
                alertDlg.setTitle("Redeem Reward")
                alertDlg.setMessage("You can only redeem this once. Only do so when with a member of staff.")
                alertDlg.setPositiveButton("Redeem Now") { _, _ ->
                    redeemRewardStep2()
                }
                alertDlg.setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
                alertDlg.show()
            }
        } else {
            // Rewards with any other usage are redeemed at once, without a dialog.
            redeemRewardStep2()
        }
    }

    /**
     * The bundle records the redemption. The button labels set during setup are not recomputed
     * here; only the containers are swapped.
     */
    private fun redeemRewardStep2() {
        rewardBundle.redeemReward(reward.rewardId)
        redeemContainer.visibility = View.GONE
        codeContainer.visibility = View.VISIBLE
    }

    private fun setupData() {
        // With no arguments, reward and rewardBundle both stay unset, and setupContentLayout then
        // closes the screen.
        val args = arguments ?: return
        val rewardBundleId = args.getString(EXTRA_REWARD_BUNDLE_ID)
        val rewardId = args.getString(EXTRA_REWARD_ID)

        rewardBundle = LanbeTroBundleManager.getBundle(context, rewardBundleId, RewardBundle.CONTAINER, RewardBundle.TYPE, RewardBundle::class.java) ?: return
        // Takes the first reward whose id matches. If none matches, reward stays unset.
        reward = rewardBundle.rewards.firstOrNull {it.rewardId == rewardId} ?: return
    }

    companion object {
        /**
         * These are the argument keys a caller must set, and setupData reads both as strings.
         */
        val EXTRA_REWARD_BUNDLE_ID = "REWARD_BUNDLE_ID"
        val EXTRA_REWARD_ID = "REWARD_ID"
    }
}
