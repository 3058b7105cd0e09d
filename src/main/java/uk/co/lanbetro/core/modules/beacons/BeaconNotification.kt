package uk.co.lanbetro.core.modules.beacons

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lateinit fields are set only when setupFromJSON returns true; check error before reading
 * them.
 */
class BeaconNotification {

    lateinit var notificationID: String
    lateinit var beaconID: String

    lateinit var message: String
    lateinit var url: String

    lateinit var distance: BeaconNotificationDistance

    var error = false

    var triggerRules = mutableListOf<BeaconTriggerRule>()

    constructor() {
        // Nothing
    }

    constructor(json: JSONObject) : this() {
        error = !setupFromJSON(json)
    }

    fun setupFromJSON(json: JSONObject): Boolean {

        if (json.has("triggerRules") && !json.isNull("triggerRules")) {

            var triggerRuleJSON: JSONArray

            // A single rule object is accepted as well as an array of rules.
            if (json.get("triggerRules") is JSONArray) {
                // Is an array, so convert it
                triggerRuleJSON = json.getJSONArray("triggerRules")
            } else {
                // Is an object, so create an array, and insert on object.
                triggerRuleJSON = JSONArray()
                triggerRuleJSON.put(json.getJSONObject("triggerRules"))
            }

            val array = (0 until triggerRuleJSON.length())
                .map { i -> triggerRuleJSON.getJSONObject(i) }
                .map { data ->
                    BeaconTriggerRule(data)
                }
            // Rules are appended, so calling setupFromJSON twice keeps the earlier ones.
            triggerRules.addAll(array)

            // A missing key makes getString throw after the rules were already added.
            notificationID = json.getString("id")
            beaconID = json.getString("beaconId")
            message = json.getString("message")
            url = json.getString("url")
            distance = distanceFromString(json.getString("distance"))
            return true

        } else {
            // No rules, so disable
            return false
        }

    }

    /**
     * Rules are combined with OR: one allowing rule is enough, and an empty list never allows.
     */
    fun dateAllowed(date: Date): Boolean {

        // Iterate over rules
        for (triggerRule in triggerRules) {

            if (triggerRule.dateAllowed(date)) {
                return true
            }

        }

        return false


    }

    /*
     * There are 3 types of notification distance.
     * 'enter' which should fire on anything but 'exit'.
     * 'exit' which should fire on 'exit'.
     * 'far', 'near' or 'immediate' which should only fire on the same distance.
     */
    fun distanceAllowed(otherDistance: BeaconNotificationDistance): Boolean {

        // Special case of checking to see if an 'exit' notification should be shown
        if (distance == BeaconNotificationDistance.EXIT && otherDistance == BeaconNotificationDistance.EXIT) {
            return true
        }

        if (distance == BeaconNotificationDistance.ENTER && otherDistance != BeaconNotificationDistance.EXIT) {
            // In the range of the beacon
            return true
        }

        // FAR, NEAR and IMMEDIATE match only themselves; NEAR never fires for FAR.
        return (this.distance == otherDistance)

    }

    private fun distanceFromString(string: String): BeaconNotificationDistance {

        return when (string) {
            "far" -> {
                BeaconNotificationDistance.FAR
            }
            "near" -> {
                BeaconNotificationDistance.NEAR
            }
            "enter" -> {
                BeaconNotificationDistance.ENTER
            }
            "immediate" -> {
                BeaconNotificationDistance.IMMEDIATE
            }
            "exit" -> {
                BeaconNotificationDistance.EXIT
            }
            else -> {
                // Unknown strings fall back to ENTER, which fires on anything but EXIT.
                BeaconNotificationDistance.ENTER
            }
        }
    }

}
