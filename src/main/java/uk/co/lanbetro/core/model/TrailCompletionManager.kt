package uk.co.lanbetro.core.model

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.Date

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.theme.Theme

/**
 * Manages trail completion progress. Trails consist of a number of places. As a user visits each
 * place, they 'check in'. Once they have checked into all of the places making up a trail,
 * they have completed that trail.
 */
class TrailCompletionManager(aContext: Context) {

    private val PREFS = "TrailCompletion"
    private val PREF_ACTIVE_TRAIL = "ActiveTrail"
    private val PREF_TRAIL_STARTED = "TrailStarted_"
    private val PREF_TRAIL_COMPLETED_PREFIX = "TrailCompleted_"
    /**
     * Per-trail keys are built as prefix + "_" + trail ID, so check-ins for trail "abc" live under
     * "TrailPlaceCheckIns__abc". A null trail ID becomes "TrailPlaceCheckIns__null". Changing the
     * format orphans saved progress.
     */
    private val PREF_TRAIL_PLACE_CHECKSIN = "TrailPlaceCheckIns_"
    private val PREF_COMPLETED_TRAILS = "CompletedTrails"

    /**
     * The application context is kept so the manager does not keep an Activity alive.
     */
    private val context = aContext.applicationContext
    private val checkInManager = CheckInManager(aContext)

    /**
     * Store that a given trail has been checked into at a given place.
     * If no trail is supplied, the current active trail will be used.
     *
     * @param placeId The ID of the place to check in at
     * @param trailId The ID of the trail to check in for
     * @return Either [StoreTrailCheckinStatus.CHECKED_IN] if a place was checked into
     * or [StoreTrailCheckinStatus.TRAIL_COMPLETE] if the last place on a trail was checked into
     * (and the trail is now completed)
     */
    fun storeTrailCheckin(placeId: String, trailId: String? = activeTrail()): StoreTrailCheckinStatus {

        // Get list of places for which a user has checked in on this trail
        val placeCheckinsArray = store()
                .getStringSet(PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId, setOf())!!
                .toMutableSet()

        // Add the current place to the list
        placeCheckinsArray += placeId

        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the isTrailCompleted read just below already sees this place.
        store().edit()
            .putStringSet(PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId, placeCheckinsArray)
                .apply()

        if (isTrailCompleted(trailId)) {
            // User has completed the trail
            store().edit().putLong(PREF_TRAIL_COMPLETED_PREFIX + "_" + trailId, Date().time).apply()

            // Add to trail completion list
            val completedTrails = store()
                .getStringSet(PREF_COMPLETED_TRAILS, setOf())!!
                .toMutableSet()
            // Stored as a set, so completing the same trail again does not raise
            // numberOfCompletedTrails.
            completedTrails += trailId!!

            store()
                .edit()
                .putStringSet(PREF_COMPLETED_TRAILS, completedTrails)
                .apply()

            // This branch runs on every check-in that leaves the counts equal, not only the first
            // one. Each time, the completion time is rewritten and rewards are allocated again.
            allocateReward(trailId!!)

            Log.d("Checked into $placeId and now trail $trailId is complete")
            return StoreTrailCheckinStatus.TRAIL_COMPLETE
        } else {
            Log.d("Checked into $placeId on $trailId (not yet complete)")
            return StoreTrailCheckinStatus.CHECKED_IN
        }
    }

    /**
     * Allocates a reward if one is linked to this trail
     */
    fun allocateReward(trailId: String) {
        // With no rewards bundle there is nothing to allocate. Otherwise every reward linked to
        // this trail is made available.
        val rewards = LanbeTroBundleManager.getBundle(
            context,
            Theme.getInstance().getString("modules.rewards.bundle"),
            RewardBundle.CONTAINER,
            null,
            RewardBundle::class.java,
        ) ?: return

        val availableRewards = rewards.rewards.filter { it.linkedTrailBundleId == trailId }
        availableRewards.forEach { rewards.makeRewardAvailable(it.rewardId) }
    }

    /**
     * Has a given place been completed?
     *
     * @param placeId The ID of the place to check
     * @param trailId The ID of the trail to check for, or active trail, if none set
     */
    fun isPlaceCompletedForTrail(placeId: String, trailId: String? = activeTrail()): Boolean {

        // Get list of places for which a user has checked in on this trail
        val placeCheckinsArray = store().getStringSet(
                PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId,
                setOf()
        )

        return placeCheckinsArray!!.contains(placeId)
    }

    /**
     * Forcibly mark a trail as complete, checking the user into all of the places on it
     */
    fun forceCompleteTrail(trailId: String) {
        val trailBundle = LanbeTroBundleManager.getBundle(
            context,
            trailId,
            "Trails",
            null,
            TrailBundle::class.java,
        ) ?: return

        // Check into all relevant places
        trailBundle.getPlaceIdsWithLinkedWaypoints().filter { it != "" }.forEach { storeTrailCheckin(it, trailId) }

        // Send update message
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(TRAIL_UPDATED_BROADCAST))
    }

    /**
     * Get the number of completed trails for the user
     */
    fun numberOfCompletedTrails(): Int {
        return store().getStringSet(PREF_COMPLETED_TRAILS, setOf())!!.size
    }

    /**
     * Is a given trail completed?
     */
    fun isTrailCompleted(trailId: String? = activeTrail()): Boolean {
        val trailBundle = LanbeTroBundleManager.getBundle(
            context,
            trailId,
            "Trails",
            null,
            TrailBundle::class.java,
        ) ?: return false

        // Get the set of completed places for the trail
        val placeCheckinsArray = store().getStringSet(
            PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId,
            emptySet()
        )

        // Completion compares counts only. With 3 non-empty linked place IDs and 3 stored check-in
        // IDs, the trail is complete; which IDs were stored is not compared.
        return numberLinkedPlaces(trailBundle) == placeCheckinsArray!!.size
    }

    private fun numberLinkedPlaces(trail: TrailBundle): Int {
        // Empty IDs mark waypoints with no linked place and are not counted, so ["a", "", "b"]
        // gives 2.
        return trail.getPlaceIdsWithLinkedWaypoints()
            .filter { it != "" }
            .size
    }

    /**
     * Has a given waypoint on a given trail been completed?
     */
    fun isWaypointCompleted(waypointIndex: Int, trailId: String?=activeTrail()): Boolean {
        val trailBundle = LanbeTroBundleManager.getBundle(
            context,
            trailId,
            "Trails",
            null,
            TrailBundle::class.java,
        ) ?: return false

        val placeCheckins = trailBundle.getPlaceIdsWithLinkedWaypoints()
        val placeCompletions = store()
                .getStringSet(PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId, emptySet())

        // Index 3 on a trail of 3 waypoints returns false rather than indexing out of range.
        if (placeCheckins.size < (waypointIndex + 1)) {
            return false
        }
        return placeCompletions!!.contains(placeCheckins[waypointIndex])
    }

    /**
     * Is a waypoint on a trail connected to a place?
     */
    fun isWaypointConnectedToPlace(waypointIndex: Int, trailId: String? = activeTrail()): Boolean {
        val trailBundle = LanbeTroBundleManager.getBundle(
            context,
            trailId,
            "Trails",
            null,
            TrailBundle::class.java,
        ) ?: return false

        val placeArray = trailBundle.getPlaceIdsWithLinkedWaypoints()
        if (placeArray.size < (waypointIndex + 1))
            return false

        return placeArray[waypointIndex] != ""
    }

    /**
     * Get the amount (proportion from 0 to 1) of a given trail that has been completed.
     */
    fun trailCompletionAmount(trailId: String? = activeTrail()): Float {
        val trailBundle = LanbeTroBundleManager.getBundle(
            context,
            trailId,
            "Trails",
            null,
            TrailBundle::class.java,
        ) ?: return 0f

        // Get the IDs of all of the completed places
        val placeCheckinsArray = store().getStringSet(
            PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId,
            emptySet(),
        )

        // 2 check-ins out of 4 linked places gives 0.5. With no linked places, the float division
        // gives NaN or Infinity rather than 0.
        return placeCheckinsArray!!.size.toFloat() / numberLinkedPlaces(trailBundle)
    }

    /**
     * Get the number of places on a given trail that the user has completed
     */
    fun trailNumberCompletedPlaces(trailId: String? = activeTrail()): Int {

        // Get the IDs of all of the completed places
        val placeCheckinsArray = store().getStringSet(
                PREF_TRAIL_PLACE_CHECKSIN + "_" + trailId,
                emptySet()
        )

        return placeCheckinsArray!!.size
    }

    /**
     * Get the number of places on a given trail
     */
    fun trailNumberTotalPlaces(trailId: String? = activeTrail()): Int {
        val trailBundle = LanbeTroBundleManager.getBundle(
            context,
            trailId,
            "Trails",
            null,
            TrailBundle::class.java,
        ) ?: return 0

        return numberLinkedPlaces(trailBundle)
    }

    /**
     * Return the date (if any) that a trail was completed on
     */
    fun trailCompletedDate(trailId: String? = activeTrail()): Date? {
        val millis = store().getLong(PREF_TRAIL_COMPLETED_PREFIX + "_" + trailId, 0)

        // A stored 0 and a missing key both mean the trail was never completed.
        return if (millis == 0L) {
            null
        } else {
            Date(millis)
        }
    }

    /**
     * Starts checking into a given trail
     */
    fun startTrail(trailId: String) {

        // Restarting the trail that is already active returns here, so its check-ins are not
        // reset.
        if (activeTrail() == trailId) {
            // Trail by the same ID is already started
            return
        }

        Log.d("Starting trail $trailId")
        store().edit().putString(PREF_ACTIVE_TRAIL, trailId).apply()

        // Set the trail start time
        val key = trailStartedKey(trailId)
        // The start time is kept from the first start of this trail, so timeSinceTrailStarted
        // counts from then, not from the latest restart.
        if (store().getLong(key, 0L) == 0L) {
            // Start time has never been stored, so save it
            this.store().edit().putLong(key, System.currentTimeMillis()).apply()
        }

        // Reset any check-ins for the places linked to the trail
        val trailBundle = LanbeTroBundleManager.getBundle(
            context,
            trailId,
            "Trails",
            null,
            TrailBundle::class.java,
        )
        if (trailBundle != null) {
            // This resets check-ins held by CheckInManager. This trail's check-in set in these
            // preferences is left untouched.
            checkInManager.resetPlaceChecksInForWaypointsOnTrail(trailBundle)
        }
    }

    /**
     * Unlike the other per-trail keys, no extra "_" is added here, giving "TrailStarted_abc".
     */
    private fun trailStartedKey(trailId: String?): String {
        return PREF_TRAIL_STARTED + trailId
    }

    /**
     * Get the amount of time that a given trail has been active for, in seconds
     */
    fun timeSinceTrailStarted(trailId: String): Long {
        // Integer division truncates, so 90,500 ms gives 90 seconds.
        val millis = store().getLong(trailStartedKey(trailId), 0L)

        return if (millis == 0L) {
            // Never started
            0L
        } else {
            (System.currentTimeMillis() - millis) / 1000L
        }
    }

    /**
     * Stops any active trail
     */
    fun stopTrail() {
        Log.d("Stopping active trail")
        // Only the active-trail pointer is cleared; check-ins and timestamps stay.
        store().edit().remove(PREF_ACTIVE_TRAIL).apply()
    }

    /**
     * Resets a trail, removing any check-in data for it
     */
    fun resetTrail(bundleId: String) {
        Log.d("Resetting trail $bundleId")
        // Only the check-in set is removed. The completion time, the completed-trails set and the
        // start time remain, so trailCompletedDate and numberOfCompletedTrails are unchanged.
        store().edit().remove(PREF_TRAIL_PLACE_CHECKSIN + "_" + bundleId).apply()

        if (activeTrail() == bundleId) {
            stopTrail()
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent(TRAIL_UPDATED_BROADCAST)
        )
    }

    /**
     * Is there a place ID linked to an active trail?
     *
     * @param placeID The ID of the place to check
     * @return true if the place is one of the ones making up the active trail; false otherwise
     */
    fun placeIDLinkedToActiveTrail(placeID: String): Boolean {
        val activeTrail = activeTrail() ?: return false

        // The active trail must resolve to a bundle. Unlike the other lookups, a missing bundle
        // throws here instead of returning false.
        val trail = LanbeTroBundleManager.getBundle(
            context,
            activeTrail,
            "Trails",
            null,
            TrailBundle::class.java,
        )

        return trail.getPlaceIdsWithLinkedWaypoints().contains(placeID)
    }

    /**
     * Get the index (i.e. order) within a trail of a place, if a trail is active.
     *
     * For example, position 0 would mean this was the first place visited on the trail.
     *
     * @param placeID The ID of the place to get the index for
     * @return The index of the place within a trail, or -1 if no trail is active, or the place
     * is not linked to the trail
     */
    fun indexOfWaypointOfPlaceOnActiveTrail(placeID: String): Int {
        val activeTrail = activeTrail() ?: return -1

        val trail = LanbeTroBundleManager.getBundle(
            context,
            activeTrail,
            "Trails",
            null,
            TrailBundle::class.java,
        )

        // The index also counts waypoints without a place, so it matches the waypoint positions
        // used by isWaypointCompleted.
        return trail.getPlaceIdsWithLinkedWaypoints().indexOf(placeID)
    }

    /**
     * Handles a check-in message being received, attempting to check in to the active trail
     */
    fun handleAutoCheckIn(context: Context, pageBundle: PageBundle): Boolean {

        // If no active trail, do nothing
        val activeTrail = activeTrail() ?: return false

        if (isTrailCompleted(activeTrail)) {
            Log.d("Trail $activeTrail already completed")
            return false
        }

        val activeTrailBundle = LanbeTroBundleManager.getBundle(
            context,
            activeTrail(),
            "Trails",
            null,
            TrailBundle::class.java,
        )

        if (activeTrailBundle == null) {
            return false
        }

        val trailLinkedPlaces = activeTrailBundle.getPlaceIdsWithLinkedWaypoints()
        if (!trailLinkedPlaces.contains(pageBundle.getBundleId())) {
            // Place on which has been checked into is not linked to the active trail
            Log.d("Place ${pageBundle.getBundleId()} not in linked places")
            return false
        }

        // In ordered mode, a place is accepted only if every linked place before it is already
        // checked in.
        if (Theme.getInstance().getBoolean("modules.trails.checkin_ordered") &&
            !isNextPlaceToCheckIn(pageBundle, activeTrailBundle)) {
            Log.d("Place ${pageBundle.getBundleId()} is not next place to check into on active trail", pageBundle.getBundleId())
            return false
        }

        // Special case: in 'badge' check-in mode, check in to place for trails
        if (Theme.getInstance().has("modules.trails.checkin_type") &&
            Theme.getInstance().getString("modules.trails.checkin_type") == "badge") {
            // Badge mode returns here, before any trail check-in is stored, so analytics, audio
            // autoplay and the update broadcast are all skipped. The result says whether a new
            // badge was awarded.
            return checkInToPlaceForTrail(pageBundle)
        }

        // Check if the logged in user has already completed the trail
        if (isTrailCompleted(activeTrail)) {
            Log.d("Trail $activeTrail is already completed")
            return false
        }

        // User hasn't yet completed the trail, so attempt to store a check-in
        if (isPlaceCompletedForTrail(pageBundle.getBundleId(), activeTrail)) {

            // User has already checked into this place for this trail, so do nothing
            Log.d("Already checked into this place for this trail")
            return false
        }

        // Get the waypoint index of the relevant place
        if (activeTrailBundle.getWaypointIndexForLinkedPlace(pageBundle) == -1) {
            Log.d("Could not get waypoint index for place")
            return false
        }

        val autoPlayAudio = Theme.getInstance().getBoolean("modules.trails.checkin_autoplay_audio")

        AnalyticsManager.event(
            AnalyticsEvent(
                "TrailCheckIn",
                activeTrail,
                mapOf("placeID" to pageBundle.getBundleId())
            )
        )

        // Record the completed place check-in
        when (storeTrailCheckin(pageBundle.getBundleId(), activeTrail)) {
            StoreTrailCheckinStatus.CHECKED_IN -> {
                val template = Localiser.stringForIdentifier("TrailCompletionUpdate")
                val message = if (template != null) {
                    if (template.contains("%d")) {
                        // Example: "You have completed %d of %d checkpoints"
                        // %d replaced with "place index completed" and "total places"
                        String.format(template, trailNumberCompletedPlaces(activeTrail), numberLinkedPlaces(activeTrailBundle))
                    } else {
                        // Example: "You have completed the %trail% trail waypoint %placeindex% of %placecount%" placeholder replacement
                        formatTrailMessage(template, pageBundle, activeTrailBundle, trailLinkedPlaces.toList())
                    }
                } else "You have found another waypoint on the trail"
                // The notification sound is requested only when the place audio is not
                // auto-played.
                trailCheckInNotification(message, R.drawable.ic_trail_checkin, activeTrail, false, !autoPlayAudio, pageBundle)
            }
            StoreTrailCheckinStatus.TRAIL_COMPLETE -> {
                AnalyticsManager.event(AnalyticsEvent("TrailCompleted", activeTrail))
                val message = Localiser.stringForIdentifier("TrailCompletionCompleted") ?: "You have completed the trail"

                trailCheckInNotification(formatTrailMessage(message, pageBundle, activeTrailBundle, trailLinkedPlaces.toList()),
                    R.drawable.ic_trail_complete, activeTrail, true, !autoPlayAudio, pageBundle)
                // Surveys tied to this trail are enabled only on completion.
                SurveyBundleManager(context).updateSurveyAvailability(context, "trail", activeTrail, true)
            }
        else -> {
            }
        }

        // Audio plays after both a plain check-in and a completion.
        if (autoPlayAudio) {
            playMainAudio(pageBundle)
        }

        // Broadcast trail updated notification to let anyone who is listening know that the current
        // trail completion status has changed
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent(TRAIL_UPDATED_BROADCAST)
        )

        return true
    }

    private fun playMainAudio(place: PageBundle) {
        // Only the first audio item is played; a place with none plays nothing.
        val mainAudio = place.getContentItems().find { it.type == ContentType.AUDIO } ?: return
        val audioPlayRequest = AudioPlaybackRequest.forPlace(place, mainAudio).toBundle().also {
            // Unless queue mode is on, the clear-queue flag is set on the request.
            if (!Theme.getInstance().getBoolean("modules.trails.audio_autoplay_queue")) {
                it.putBoolean("uk.co.lanbetro.core.audio.CLEAR_QUEUE_ARG", true)
            }
            it.putBoolean("uk.co.lanbetro.core.audio.AUTO_PLAY", true)
        }
        val audioUpdateIntent = Intent("uk.co.lanbetro.core.audio.PLAY_REQUEST")
        audioUpdateIntent.putExtras(audioPlayRequest)
        LocalBroadcastManager.getInstance(context).sendBroadcast(audioUpdateIntent)
    }

    /**
     * Walks linked places in trail order. With [a, b, c] and only a checked in, b is next (true)
     * and c is not (false). A place not on the trail always gives false.
     */
    private fun isNextPlaceToCheckIn(place: PageBundle, trail: TrailBundle): Boolean {
        val linked = trail.getPlaceIdsWithLinkedWaypoints()
        for (linkedPlaceId in linked.filter { it != "" }) {
            if (place.getBundleId() == linkedPlaceId) {
                return true
            }
            if(!isPlaceCompletedForTrail(linkedPlaceId, trail.getBundleId())){
                return false
            }
        }
        return false
    }

    private fun formatTrailMessage(message: String, place: PageBundle, trail: TrailBundle, trailLinkedPlaces: List<String>): String {
        return message
            .replace("%place%", place.getTitle())
            .replace("%trail%", trail.getTitle())
            .replace("%placeindex%", String.format("%d", trailLinkedPlaces.indexOf(place.getBundleId()) + 1))
            .replace("%placecount%", String.format("%d", trailLinkedPlaces.size))
    }

    private fun checkInToPlaceForTrail(place: PageBundle) : Boolean {

        // Has the user already got a badge for the place?
        if (!checkInManager.userHasBadgeForPlace(place)) {

            // No, so award a badge and check in
            checkInManager.awardUserBadgeForPlace(place)

            // Get the new total badge counts
            val badgesBundle = LanbeTroBundleManager.getSingletonBundle(
                context,
                "BadgeGroups",
                BadgesBundle::class.java,
            )


            // The place must list at least one badge group; the first one is used for the award
            // notification.
            val badgeGroup = badgesBundle.getBadgeGroupWithId(place.getBadgeGroups()[0])
            NotificationHelper.showBadgeAwardedNotification(context, place, badgeGroup)

            checkInManager.checkInToday(place)

            // Do any new badge groups now have all the badges?
            for (id in place.getBadgeGroups()) {

                // An unknown group ID is skipped.
                val _badgeGroup = badgesBundle.getBadgeGroupWithId(id) ?: continue

                // The second check makes each group's badge be awarded only once.
                if (checkInManager.userHasAllBadgesInBadgeGroup(_badgeGroup) &&
                    !checkInManager.userHasBadgeForBadgeGroup(_badgeGroup)) {

                    // Set badge group now completed
                    checkInManager.awardUserBadgeForBadgeGroup(_badgeGroup)

                    NotificationHelper.showBadgeGroupAwardedNotification(context, place, _badgeGroup)
                }
            }

            // Show notification for all badge groups completed if necessary
            var totalCompletedBadgeGroups = 0
            for (group in badgesBundle.getBadgeGroups()) {
                if (checkInManager.userHasAllBadgesInBadgeGroup(group)) {
                    totalCompletedBadgeGroups++
                }
            }
            // With no badge groups at all, 0 equals 0, so this notification is still shown.
            if (totalCompletedBadgeGroups == badgesBundle.getBadgeGroups().size) {
                NotificationHelper.showAllBadgeGroupsAwardedNotification(context)
            }

            return true
        } else {

            // User already has a badge for the place
            return false
        }
    }

    private fun trailCheckInNotification(message: String, drawableResource: Int, trailId: String?,
                                         completed: Boolean, playSound: Boolean, place: PageBundle) {
        Log.d("Trail check-in successful, creating notification: $message")

        // Determine whether to show a normal place check in, or to display a trail tailored notification
        if (Theme.getInstance().has("modules.trails.auto_checkin_notification") &&
                Theme.getInstance().getString("modules.trails.auto_checkin_notification") == "place") {
            // Place mode ignores the message, icon, completion flag and sound setting.
            NotificationHelper.showPlaceVisitedNotification(context, place)
        }
        else {
            val trailBundle = LanbeTroBundleManager.getBundle(
                context,
                trailId,
                "Trails",
                null,
                TrailBundle::class.java,
            )

            NotificationHelper.showTrailCheckInNotification(
                context,
                trailBundle,
                message,
                completed,
                drawableResource,
                playSound,
            )
        }
    }

    /**
     * Get the bundle ID of the active trail
     * @return The bundle ID, or null if no active trail
     */
    fun activeTrail(): String? {
        return store().getString(PREF_ACTIVE_TRAIL, null)
    }

    companion object {

        /**
         * Broadcast message sent when the trail completion is updated for a user
         */
        val TRAIL_UPDATED_BROADCAST = "TRAIL_UPDATED_BROADCAST"
    }

    private fun store(): SharedPreferences
            = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
