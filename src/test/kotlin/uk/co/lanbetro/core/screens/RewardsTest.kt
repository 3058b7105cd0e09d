package uk.co.lanbetro.core.screens

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity
import uk.co.lanbetro.core.updater.startScreen

@RunWith(RobolectricTestRunner::class)
class RewardsTest {

    @Test
    fun rewardsListAndRewardRedeemedOnceWithItsCode() {
        installContent()
        val app = RuntimeEnvironment.getApplication()
        // The riverside trail's reward is given, as completing the trail gives it.
        TrailCompletionManager(app).allocateReward("trail-riverside")

        // The list: the trail reward and the offers; "welcome" (January 2020 only) is not offered,
        // and "hunt-prize", which has no image, is listed without one.
        val main = startMain(followLink("wt://rewards"))
        val list = main.findViewById<RecyclerView>(R.id.rcv_list)
        val rows = rowTexts(list)
        assertEquals(4, rows.size)
        assertTrue(rows.toString(), rows[0].startsWith("Trail Rewards") && rows[1].startsWith("Free tea") &&
                rows[2].startsWith("Offers") && rows[3].startsWith("Hunt prize"))
        assertEquals(View.GONE, list.getChildAt(3).findViewById<View>(R.id.img_reward_badge).visibility)

        // A row opens the reward's description; its code shows once it is redeemed.
        list.getChildAt(1).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(RewardDescriptionActivity::class.java.name, opened.component!!.className)
        val reward = startScreen(opened).also { idle() }
        assertEquals("Free tea", reward.findViewById<TextView>(R.id.txt_reward_title).text.toString())
        assertEquals(View.GONE, reward.findViewById<View>(R.id.llt_code_container).visibility)
        val redeem = reward.findViewById<Button>(R.id.btn_redeem)
        assertEquals("Redeem now", redeem.text.toString())
        redeem.performClick()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, reward.findViewById<View>(R.id.llt_code_container).visibility)
        assertEquals("TEA42", reward.findViewById<TextView>(R.id.txt_code).text.toString())

        // Its usage is once: opened again (by its link) it is redeemed and offers nothing more.
        shownDialog()?.dismiss()
        val again = openLink("wt://reward/river-tea")
        val redeemAgain = again.findViewById<Button>(R.id.btn_redeem)
        assertEquals("Already redeemed", redeemAgain.text.toString())
        redeemAgain.performClick()
        idle()
        assertNull(shownDialog())
    }

    @Test
    fun rewardNotYetGivenIsNotRedeemable() {
        installContent()
        // The trail reward before its trail is done: the tap says which trail gives it.
        val tea = openLink("wt://reward/river-tea")
        val redeem = tea.findViewById<Button>(R.id.btn_redeem)
        assertEquals("Not available", redeem.text.toString())
        redeem.performClick()
        idle()
        assertTrue(shownDialog()!!.findViewById<TextView>(android.R.id.message).text.startsWith("You need to complete the trail"))
        shownDialog()!!.dismiss()
        assertEquals(View.GONE, tea.findViewById<View>(R.id.llt_code_container).visibility)

        // The hunt's prize is locked until the hunt gives it.
        val prize = openLink("wt://reward/hunt-prize")
        assertEquals("Locked", prize.findViewById<Button>(R.id.btn_redeem).text.toString())
        prize.findViewById<Button>(R.id.btn_redeem).performClick()
        idle()
        assertNull(shownDialog())
    }

    @Test
    fun rewardWhoseTrailIsNotThereIsNotRedeemable() {
        installContent()
        java.io.File(LanbeTroBundleManager.rootBundlesPath(RuntimeEnvironment.getApplication()), "Trails/trail-riverside").deleteRecursively()
        val tea = openLink("wt://reward/river-tea")
        val redeem = tea.findViewById<Button>(R.id.btn_redeem)
        assertEquals("Not available", redeem.text.toString())
        redeem.performClick()
        idle()
        assertNull(shownDialog())
    }

    @Test
    fun rewardBundleThatFailsToLoadShowsNoRewards() {
        installContent()
        val metadata = java.io.File(LanbeTroBundleManager.rootBundlesPath(RuntimeEnvironment.getApplication()), "Rewards/reward1/en/metadata.json")
        val json = metadata.readText()
        metadata.writeText("{")
        // The list shows its empty view, and a reward's link closes its screen.
        val main = startMain(followLink("wt://rewards"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.llt_no_rewards).visibility)
        assertTrue(openLink("wt://reward/river-tea").isFinishing)
        // So does a link to a reward that the bundle lacks.
        metadata.writeText(json)
        assertTrue(openLink("wt://reward/no-such-reward").isFinishing)
    }
}
