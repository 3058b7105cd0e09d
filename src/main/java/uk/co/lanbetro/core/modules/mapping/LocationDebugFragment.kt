/*
 * Shows a diagnostic readout of GPS place triggering. When the update button is pressed, it takes
 * the application's last known location and finds the nearest "place" page bundle that has no
 * beacon id. It then reports that place's distance, whether the place is inside its trigger
 * radius, and whether the check-in manager records a visit today. The four lateinit text views are
 * bound in setupContentLayout, so they must be bound before update runs. Nothing is computed until
 * the button is pressed.
 */
package uk.co.lanbetro.core.modules.mapping

import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.app.BaseApplication
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

class LocationDebugFragment : BaseFragment() {

    override fun getContentLayout(): Int =
        R.layout.activity_location_debug

    private lateinit var locationTextView: TextView
    private lateinit var nearestPlaceTextView: TextView
    private lateinit var placeToTriggerTextView: TextView
    private lateinit var triggeredTodayTextView: TextView

    /**
     * Binds the text views that update writes to and wires the button, which is the only thing
     * that calls update.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        locationTextView = contentView!!.findViewById<View>(R.id.txtLocation) as TextView
        nearestPlaceTextView = contentView.findViewById<View>(R.id.txtNearestPlace) as TextView
        placeToTriggerTextView = contentView.findViewById<View>(R.id.txtPlaceToTrigger) as TextView
        triggeredTodayTextView = contentView.findViewById<View>(R.id.txtTriggeredToday) as TextView

        contentView.findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            update()
        }
    }

    private fun update() {
        // A detached fragment has no context, so update returns without touching any view.
        val context = context ?: return
        val location = BaseApplication.mLastKnownLocation
        // Only the location line changes here; the other three lines keep whatever text they
        // showed before.
        if (location == null) {
            locationTextView.text = "No location set"
            return
        }
        locationTextView.text = "Lat ${location.latitude} lon ${location.longitude}"

        val places = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java)

        var nearestPlace: PageBundle? = null
        val manager = CheckInManager(context)

        // Keeps the closest place seen so far, with the first non-beacon place as the starting
        // candidate. Because the comparison is strict, a tie keeps the earlier place.
        for (place in places) {
            if (place.beaconId != null) {
                continue
            } // beacon places are not GPS triggered
            if (nearestPlace == null) {
                nearestPlace = place
            } else {
                // These Location objects exist only so distanceTo can measure in metres; the
                // provider string plays no part in the distance.
                val fakeLocationNearestPlace = Location("fake")
                fakeLocationNearestPlace.latitude = place.latitude
                fakeLocationNearestPlace.longitude = place.longitude
                val fakeLocationNearestCurrentPlace = Location("fake")
                fakeLocationNearestCurrentPlace.latitude = nearestPlace.latitude
                fakeLocationNearestCurrentPlace.longitude = nearestPlace.longitude
                if (location.distanceTo(fakeLocationNearestPlace) < location.distanceTo(fakeLocationNearestCurrentPlace)) {
                    nearestPlace = place
                }
            }
        }
        if (nearestPlace == null) {
            nearestPlaceTextView.text = "No places which are eligible for GPS trigger"
            placeToTriggerTextView.text = ""
            triggeredTodayTextView.text = ""
        } else {
            // Only the single nearest place is checked against the active trail, so a farther
            // place on the trail is never considered. The trigger and today lines keep their
            // earlier text after this return.
            if (Theme.getInstance().getBoolean("modules.location_alerts.active_trail_only") && !LocationService.isPlaceRelatedToActiveTrail(context, nearestPlace)) {
                nearestPlaceTextView.text = nearestPlace.title + " is the nearest place but not on the active trail"
                return
            }

            val fakeLocationNearestPlace = Location("fake")
            fakeLocationNearestPlace.latitude = nearestPlace.latitude
            fakeLocationNearestPlace.longitude = nearestPlace.longitude
            val distanceToNearestPlace = location.distanceTo(fakeLocationNearestPlace)

            nearestPlaceTextView.text = nearestPlace.title + ", " + distanceToNearestPlace + "m away"

            // The comparison is strict: at 49.9 m with a trigger radius of 50 the place triggers,
            // but at exactly 50 m it does not.
            if (distanceToNearestPlace.toDouble() < nearestPlace.triggerRadius) {
                placeToTriggerTextView.text = "This place would trigger"
                if (manager.visitedToday(nearestPlace)) {
                    // The value from timeSinceLastVisit is divided by 1000 and shown as seconds.
                    triggeredTodayTextView.text = "Already triggered today " + (manager.timeSinceLastVisit(nearestPlace) / 1000) + "s ago"
                } else {
                    triggeredTodayTextView.text = "Should show notification"
                }
            } else {
                placeToTriggerTextView.text = "Place too far away to trigger (trigger distance " + nearestPlace.triggerRadius + ", my distance " + distanceToNearestPlace + ")"
                triggeredTodayTextView.text = ""
            }
        }
    }

}
