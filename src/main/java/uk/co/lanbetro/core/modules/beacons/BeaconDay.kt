/*
 * Tests whether a date falls on the weekday named by dayString, which must be a lowercase English
 * day name.
 */
package uk.co.lanbetro.core.modules.beacons

import java.util.Calendar
import java.util.Date

class BeaconDay(val dayString: String) {

    fun dateInDay(date: Date): Boolean {

        // Calendar.getInstance uses the default time zone, so the weekday is the local one and can
        // differ from UTC near midnight.
        val calendar = Calendar.getInstance()
        calendar.time = date

        val day = calendar.get(Calendar.DAY_OF_WEEK)

        // Each branch compares strings exactly and with case, so "Monday" or " monday" never
        // matches any date.
        return when (day) {
            Calendar.MONDAY -> {
                dayString == "monday"
            }
            Calendar.TUESDAY -> {
                dayString == "tuesday"
            }
            Calendar.WEDNESDAY -> {
                dayString == "wednesday"
            }
            Calendar.THURSDAY -> {
                dayString == "thursday"
            }
            Calendar.FRIDAY -> {
                dayString == "friday"
            }
            Calendar.SATURDAY -> {
                dayString == "saturday"
            }
            Calendar.SUNDAY -> {
                dayString == "sunday"
            }
            else -> {
                false
            }
        }

    }

}
