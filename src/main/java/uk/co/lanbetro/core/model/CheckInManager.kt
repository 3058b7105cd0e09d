/*
 * Tracks visits, daily check-ins and badges for places in one private SharedPreferences file. Most
 * values are keyed by a prefix, an underscore and the bundle's bundleId, while the badge ids and
 * group labels live in two string sets. A visit timestamp written when a place is visited later
 * feeds the check-in eligibility test and the same-day test. Check-ins are counted at most once
 * per calendar day. The reset methods remove these keys again, so places can be visited and earned
 * anew.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import trikita.log.Log
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.theme.Theme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CheckInManager(aContext: Context) {

    private val context = aContext.applicationContext
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(aContext)

    /**
     * The answer arrives through completion from a Play services listener, not before this method
     * returns. A place counts when a non-null last location lies within triggerRadius, or when the
     * last recorded visit is younger than the themed location_valid_for value times 1000, so that
     * value is read as seconds against milliseconds; e.g. 600 accepts visits up to 600000 ms old.
     */
    fun determineIfCanCheckIn(pageBundle: PageBundle, completion: (Boolean) -> Unit) {
        // try to use the last known location to check
        fusedLocationClient.lastLocation
            .addOnSuccessListener { lastLocation: Location? ->
                val distance = pageBundle.getDistanceFrom(lastLocation)
                val timeSinceLastVisit = timeSinceLastVisit(pageBundle)
                Log.d(CheckInManager::class.java.name, "determineIfCanCheckIn: Distance $distance, timeSinceLastVisit $timeSinceLastVisit")
                // either the user is close enough to check in, or if they have previously visited the waypoint recently enough, count it
                val close = lastLocation != null && distance <= pageBundle.triggerRadius
                val canCheckIn = close || timeSinceLastVisit < Theme.getInstance().getInt("modules.location_alerts.location_valid_for") * 1000

                completion(canCheckIn)
            }
            .addOnFailureListener {
                // in case we can't get a last location, just see if the user has visited recently
                Log.d(CheckInManager::class.java.name, "determineIfCanCheckIn: failed to get location")
                // Without a location, only how recent the last visit was decides the result.
                val timeSinceLastVisit = timeSinceLastVisit(pageBundle)
                completion(timeSinceLastVisit < Theme.getInstance().getInt("modules.location_alerts.location_valid_for") * 1000)
            }
    }

    /**
     * Returns the stored check-in count, or 0 for a null bundle or one never checked in.
     */
    fun numberOfCheckIns(pageBundle: PageBundle?): Int {
        pageBundle?.let {
            return preferences().getInt(PREF_CHECKIN_PLACE_PREFIX + "_" + it.bundleId, 0)
        }
        return 0
    }

    fun checkedInToday(pageBundle: PageBundle): Boolean {
        // Compares the stored yyyyMMdd stamp with today's stamp in the device time zone; no stamp
        // gives false.
        val previousCheckInString = preferences().getString(PREF_CHECKIN_DATE_PREFIX + "_" + pageBundle.bundleId, null)
        return previousCheckInString?.let {
            todayDateString() == it
        } ?: false
    }

    /**
     * Increments the count and stamps today's date only when there is no check-in for today,
     * returning true; a second call on the same day changes nothing and returns false. The count
     * is read first, so the increment builds on the stored value.
     */
    fun checkInToday(pageBundle: PageBundle): Boolean {
        val numberOfCheckIns = numberOfCheckIns(pageBundle)
        if (!checkedInToday(pageBundle)) {
            // Two separate editors each apply, so the count and the date are not written as a
            // single commit.
            preferences().edit().putInt(PREF_CHECKIN_PLACE_PREFIX + "_" + pageBundle.bundleId, numberOfCheckIns+1).apply()
            preferences().edit().putString(PREF_CHECKIN_DATE_PREFIX + "_" + pageBundle.bundleId, todayDateString()).apply()
            return true
        }
        return false
    }

    fun trackUserVisitedPlace(pageBundle: PageBundle) {
        // Stores the visit time in epoch milliseconds, which timeSinceLastVisit and visitedToday
        // read back, then logs a PlaceVisited analytics event.
        preferences().edit().putLong(PREF_VISIT_TIME_PREFIX + "_" + pageBundle.bundleId, System.currentTimeMillis()).apply()

        AnalyticsManager.event(
            AnalyticsEvent(
                "PlaceVisited",
                pageBundle.bundleId
            )
        )
    }

    /**
     * With no record the default 0 makes this equal to the current epoch time, so an unvisited
     * place looks visited very long ago and fails any ordinary validity window.
     */
    fun timeSinceLastVisit(pageBundle: PageBundle): Long {
        val lastVisitedTime = preferences().getLong(PREF_VISIT_TIME_PREFIX + "_" + pageBundle.bundleId, 0)
        return System.currentTimeMillis() - lastVisitedTime
    }

    /**
     * Compares era, year and day of year in the default calendar and time zone; a missing record
     * maps to the epoch's date, which does not match today.
     */
    fun visitedToday(pageBundle: PageBundle): Boolean {
        val lastVisitedTime = preferences().getLong(PREF_VISIT_TIME_PREFIX + "_" + pageBundle.bundleId, 0)
        val lastVisitDate = Date(lastVisitedTime)

        val calendar = Calendar.getInstance()
        calendar.time = lastVisitDate

        val today = Calendar.getInstance()
        today.time = Date()
        return calendar[Calendar.ERA] == today[Calendar.ERA]
                && calendar[Calendar.YEAR] == today[Calendar.YEAR]
                && calendar[Calendar.DAY_OF_YEAR] == today[Calendar.DAY_OF_YEAR]
    }

    private fun todayDateString(): String {
        // Locale.US keeps the digits ASCII, so stamps written under different device locales still
        // compare equal.
        return SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    }

    private fun preferences(): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun awardUserBadgeForPlace(place: PageBundle): Boolean {
        var awarded = false

        // Adds the bundleId to the place badge set and sends BadgeAwarded only the first time;
        // returns false when the badge was already held.
        if (!userHasBadgeForPlace(place)) {
            val prefs = preferences()
            // The set returned by getStringSet must not be modified in place, so a mutable copy is
            // changed and written back.
            val set = prefs.getStringSet(PREF_PLACE_BADGES, setOf())!!.toMutableSet()
            set.add(place.bundleId)
            prefs.edit().putStringSet(PREF_PLACE_BADGES, set).apply()
            awarded = true

            AnalyticsManager.event(
                AnalyticsEvent(
                    "BadgeAwarded",
                    place.bundleId,
                    null
                )
            )
        }

        return awarded
    }

    fun userHasBadgeForPlace(pageBundle: PageBundle): Boolean {
        val set = preferences().getStringSet(PREF_PLACE_BADGES, setOf())!!
        return set.contains(pageBundle.bundleId)
    }


    fun userHasBadgeForBadgeGroup(badgeGroup: BadgeGroup): Boolean {
        val set = preferences().getStringSet(PREF_GROUP_BADGES, setOf())!!
        return set.contains(badgeGroup.label)
    }

    fun userHasAllBadgesInBadgeGroup(badgeGroup: BadgeGroup): Boolean {
        // Compares how many of the group's places hold a place badge with the group's
        // numberOfPlaces.
        return numberOfBadgesUserHasInBadgeGroup(badgeGroup) == badgeGroup.numberOfPlaces
    }

    fun numberOfBadgesUserHasInBadgeGroup(badgeGroup: BadgeGroup): Int {
        return badgeGroup.places.count { userHasBadgeForPlace(it) }

    }

    /**
     * Uses the same once-only pattern as place badges, keyed by the group label in a separate set.
     */
    fun awardUserBadgeForBadgeGroup(badgeGroup: BadgeGroup): Boolean {
        var awarded = false

        if (!userHasBadgeForBadgeGroup(badgeGroup)) {
            val prefs = preferences()
            val set = prefs.getStringSet(PREF_GROUP_BADGES, setOf())!!.toMutableSet()
            set.add(badgeGroup.label)
            prefs.edit().putStringSet(PREF_GROUP_BADGES, set).apply()
            awarded = true

            AnalyticsManager.event(
                AnalyticsEvent(
                    "BadgeAwarded",
                    badgeGroup.label,
                    null
                )
            )
        }
        return awarded
    }

    /**
     * Gathers every removal in one editor and applies it once: the group label, and each place's
     * badge, visit time, check-in count and date stamp.
     */
    fun resetAllUserBadgesInBadgeGroup(badgeGroup: BadgeGroup): Unit {
        val prefs = preferences()
        val editor = prefs.edit()
        val groupBadgeSet = prefs.getStringSet(PREF_GROUP_BADGES, setOf())!!.toMutableSet()
        groupBadgeSet.remove(badgeGroup.label)
        editor.putStringSet(PREF_GROUP_BADGES, groupBadgeSet)

        val placeBadgesSet = prefs.getStringSet(PREF_PLACE_BADGES, setOf())!!.toMutableSet()
        for (place in badgeGroup.places) {
            placeBadgesSet.remove(place.bundleId)
            editor.remove(PREF_VISIT_TIME_PREFIX + "_" + place.bundleId)
            editor.remove(PREF_CHECKIN_PLACE_PREFIX + "_" + place.bundleId)
            editor.remove(PREF_CHECKIN_DATE_PREFIX + "_" + place.bundleId)
        }
        editor.putStringSet(PREF_PLACE_BADGES, placeBadgesSet)
        editor.apply()
    }

    /**
     * Clears visit time and check-in data for the trail's linked place ids but leaves place and
     * group badges intact.
     */
    fun resetPlaceChecksInForWaypointsOnTrail(trail: TrailBundle) {
        val editor = preferences().edit()
        val registeredPlaceIds = trail.placeIdsWithLinkedWaypoints
        for (id in registeredPlaceIds) {
            editor.remove(PREF_VISIT_TIME_PREFIX + "_" + id)
            editor.remove(PREF_CHECKIN_PLACE_PREFIX + "_" + id)
            editor.remove(PREF_CHECKIN_DATE_PREFIX + "_" + id)
        }
        editor.apply()
    }

    private val PREFS = "CheckIn"
    /**
     * Keys are built as prefix + "_" + id, so with these trailing underscores a bundleId abc
     * becomes PLACE_CHECKIN__abc; renaming any prefix orphans values already stored.
     */
    private val PREF_CHECKIN_PLACE_PREFIX = "PLACE_CHECKIN_"
    private val PREF_CHECKIN_DATE_PREFIX = "PLACE_DATE_"
    private val PREF_VISIT_TIME_PREFIX = "VISIT_TIME_"
    /**
     * The two badge keys are used whole, without an id, each holding a string set.
     */
    private val PREF_PLACE_BADGES = "PLACE_BADGES_"
    private val PREF_GROUP_BADGES = "GROUP_BADGES_"

}
