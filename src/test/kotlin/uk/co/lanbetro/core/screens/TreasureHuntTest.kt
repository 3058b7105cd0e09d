/*
 * Runs a beacon treasure hunt from start to end. The test waits for the beacons-ready broadcast,
 * loads the beacon configuration from the stub CMS file, starts monitoring and opens the hunt. A
 * locked item explains itself. Once the Estimote stub reports its beacon in range, tapping the
 * item opens its place, and the grid shows it unlocked at the next five-second refresh. Opening
 * the hunt again with every sign found offers the reward, which leads to the reward description
 * with the reward's id.
 */
package uk.co.lanbetro.core.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.estimote.coresdk.recognition.packets.Beacon
import java.io.File
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.beacons.BeaconManager
import uk.co.lanbetro.core.modules.beacons.BeaconsConfiguration
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.rewards.RewardDescriptionActivity
import uk.co.lanbetro.core.updater.idleUntil

@RunWith(RobolectricTestRunner::class)
class TreasureHuntTest {

    @Test
    fun itemUnlockedByItsBeaconThenRewardWhenAllFound() {
        installContent()
        val app = RuntimeEnvironment.getApplication()
        // The beacon configuration, once the app's start-up download has ended, is the server's.
        var ready = false
        // Registered before idling, so a broadcast sent during start-up is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { ready = true }
        }, IntentFilter(BeaconManager.BROADCAST_BEACONS_READY))
        // assertTrue fails the test if idleUntil ends without the broadcast having arrived.
        assertTrue(idleUntil { ready })
        BeaconManager.configuration = BeaconsConfiguration().apply {
            setupFromJSON(JSONObject(File("stubs/cms-content/beacons.json").readText()).getJSONObject("data"))
        }
        // Monitoring starts only after the configuration is in place.
        BeaconManager.startMonitoring()

        val main = startMain(followLink("wt://hunt/hunt-park"))
        assertEquals("Treasure hunt", main.findViewById<TextView>(R.id.txt_info_title).text.toString())
        // The info panel is dismissed before the item grid is used.
        main.findViewById<View>(R.id.btn_dismiss).performClick()
        val grid = main.findViewById<RecyclerView>(R.id.llt_treasure_items)
        assertEquals(View.VISIBLE, grid.visibility)
        rowTexts(grid)
        fun item(position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView
        // A visible padlock marks the item as locked.
        assertEquals(View.VISIBLE, item(0).findViewById<View>(R.id.img_padlock).visibility)

        // Out of its beacon's range the oak sign stays locked.
        item(0).performClick()
        idle()
        assertEquals("Go closer to this sign to unlock it.", shownDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        shownDialog()!!.dismiss()

        // Beside beacon-oak (major 200, minor 1) it unlocks and opens its place.
        com.estimote.coresdk.service.BeaconManager.setBeaconsInRange(
            listOf(Beacon(UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), 200, 1, -59, -50)))
        idle()
        item(0).performClick()
        idle()
        // Once the item is unlocked, a tap opens its place screen.
        val place = shadowOf(main).nextStartedActivity
        assertEquals(PlaceActivity::class.java.name, place.component!!.className)
        // The grid shows it unlocked at its next refresh (every 5 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        rowTexts(grid)
        assertEquals(View.INVISIBLE, item(0).findViewById<View>(R.id.img_padlock).visibility)

        // Back at the hunt, every beacon sign is found: the hunt's reward is given.
        val again = startMain(followLink("wt://hunt/hunt-park"))
        assertEquals("You found every sign.", shownDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        val reward = shadowOf(again).nextStartedActivity
        assertEquals(RewardDescriptionActivity::class.java.name, reward.component!!.className)
        assertEquals("hunt-prize", reward.getStringExtra("REWARD_ID"))
    }
}
