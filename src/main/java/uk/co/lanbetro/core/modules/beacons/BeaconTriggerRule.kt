package uk.co.lanbetro.core.modules.beacons

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * When a beacon notification may fire: {"dates": [{"start": "yyyy-MM-dd", "end": "yyyy-MM-dd"}],
 * "days": ["monday", ...]}. A date is allowed when it lies in one of the date ranges and falls on
 * one of the days; a missing or empty list allows every date.
 */
class BeaconTriggerRule(json: JSONObject) {

    private val dateRanges: List<BeaconDateRange> = objects(json.optJSONArray("dates")).map {
        BeaconDateRange(it.getString("start"), it.getString("end"))
    }

    private val days: List<BeaconDay> = json.optJSONArray("days")?.let { array ->
        (0 until array.length()).map { BeaconDay(array.getString(it).lowercase()) }
    } ?: listOf()

    fun dateAllowed(date: Date): Boolean {
        val inRange = dateRanges.isEmpty() || dateRanges.any { it.dateInRange(date) }
        val onDay = days.isEmpty() || days.any { it.dateInDay(date) }
        return inRange && onDay
    }

    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) listOf() else (0 until array.length()).map { array.getJSONObject(it) }
}
