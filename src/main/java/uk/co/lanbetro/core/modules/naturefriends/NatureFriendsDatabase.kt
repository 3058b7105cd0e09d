/*
 * Tracks which friend places the user has found by checking each location update against every
 * place's trigger radius. Found ids are saved in shared preferences, and each find raises a
 * notification. Construction loads the places tagged FRIEND_TAG and the saved found set.
 * updateFriendsAtLocation drives markAsFound, which records the id, broadcasts
 * BROADCAST_NATURE_FRIEND_FOUND on the first find and notifies. friendTriggerTimes limits repeat
 * notifications to one per friend per minTriggerInterval. reset clears both stored and in-memory
 * state, then broadcasts so listeners can refresh.
 */
package uk.co.lanbetro.core.modules.naturefriends

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Date
import trikita.log.Log
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.Bundles
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.theme.Theme

class NatureFriendsDatabase(context: Context) {

    companion object {
        const val NATURE_TAG = "_nature"
        const val FRIEND_TAG = "_friend"

        private val prefs = "natureFriends"
        private val foundFriendsPref = "foundFriendsPref"

        const val BROADCAST_NATURE_FRIEND_FOUND = "BROADCAST_NATURE_FRIEND_FOUND"

        /**
         * Kept in the companion object, so the throttle is shared by every instance, but it is
         * only in memory and is empty again in a new process.
         */
        private val friendTriggerTimes = mutableMapOf<String, Date>()
    }

    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    private var minTriggerInterval: Long = 15L * 60L * 1000L // 15 minutes
    private val context: Context
    var friends: List<PageBundle> = emptyList()
    private val bundles: Bundles
    private var foundFriendIds = arrayListOf<String>()

    private val theme: Theme = Theme.getInstance()

    init {
        this.context = context.applicationContext
        this.bundles = Bundles(context)
        loadFriends()
        loadFoundFriends()
    }

    fun loadFoundFriends() {
        // The returned set is copied into a new list rather than kept, since sets returned by
        // SharedPreferences must not be modified.
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getStringSet(foundFriendsPref, emptySet())?.let {
            foundFriendIds = ArrayList(it)
        }
    }

    fun isFriendFound(bundleId: String): Boolean {
        return foundFriendIds.contains(bundleId)
    }

    /**
     * Returns true if any friend not triggered within the interval is inside its radius. Friends
     * already found notify again once the interval has passed. For example, a friend triggered 16
     * minutes ago and now in range notifies again and makes this return true.
     */
    fun updateFriendsAtLocation(location: Location): Boolean {

        var foundFriendsNotificationRaised = false

        for (friend in friends) {
            if (!isTriggeredRecently(friend)) {
                if (friend.getDistance(location) <= friend.triggerRadius) {
                    markAsFound(friend)
                    foundFriendsNotificationRaised = true
                }
            }
        }

        return foundFriendsNotificationRaised
    }

    fun reset() {
        val editor = context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
        // apply writes to disk in the background; the in-memory state below is cleared at once.
        editor.remove(foundFriendsPref).apply()

        foundFriendIds.clear()
        // Clearing trigger times lets every friend notify immediately after a reset.
        friendTriggerTimes.clear()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_NATURE_FRIEND_FOUND))
    }

    private fun markAsFound(friend: PageBundle) {

        // Saving and broadcasting happen only on a friend's first find; later triggers only
        // notify.
        if (!foundFriendIds.contains(friend.bundleId)) {
            foundFriendIds.add(friend.bundleId)
            val editor = context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
            editor.putStringSet(foundFriendsPref, HashSet(foundFriendIds)).apply()
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_NATURE_FRIEND_FOUND))
        }

        // Repeats the throttle check so markAsFound cannot notify twice within the interval
        // however it is reached.
        if (!isTriggeredRecently(friend)) {
            NotificationHelper.showNotification(
                context,
                NotificationHelper.NotificationType.PLACE_ALERT,
                expand(theme.getString("modules.friends.found_notif_title"), friend),
                expand(theme.getString("modules.friends.found_notif_body"), friend),
                R.drawable.ic_place_notification,
                expand(theme.getString("modules.friends.found_notif_action_url"), friend),
                null,
                MainActivity::class.java,
                playSound = true
            )
            // Stamped after notifying, so the next 900000 ms of updates skip this friend.
            friendTriggerTimes[friend.bundleId] = Date()
            Log.d("Marking friend as found and raising notification: " + friend.title)
        }
    }

    private fun expand(text: String, friend: PageBundle): String {
        // For example, "Found {{name}}" with title "Robin" becomes "Found Robin".
        return text.replace("{{name}}", friend.title).replace("{{id}}", friend.bundleId)
    }

    private fun isTriggeredRecently(friend: PageBundle): Boolean {
        val triggerTime = friendTriggerTimes[friend.bundleId]
        // Elapsed 840000 ms gives true; at exactly 900000 ms the strict less-than gives false, so
        // the friend can trigger again.
        return triggerTime != null && Date().time - triggerTime.time < minTriggerInterval
    }

    private fun loadFriends() {
        friends = bundles.places(listOf(FRIEND_TAG))
    }
}
