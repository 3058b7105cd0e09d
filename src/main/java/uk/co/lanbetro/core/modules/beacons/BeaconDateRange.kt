/*
 * Parses two yyyy-MM-dd strings into start and end dates and checks whether a date falls between
 * them, counting both boundary days in full. A time later in the day than the parsed midnight end
 * date still passes, because datesInSameDay compares formatted day strings.
 */
package uk.co.lanbetro.core.modules.beacons

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BeaconDateRange(startDateString: String, endDateString: String) {

    val startDate: Date = dateFromString(startDateString)
    val endDate: Date = dateFromString(endDateString)

    fun dateInRange(date: Date): Boolean {
        return ((startDate.before(date) || datesInSameDay(date, startDate)) && (endDate.after(date) || datesInSameDay(date, endDate)))
    }

    private fun dateFromString(dateString: String): Date {

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        // A malformed string makes parse throw ParseException, which escapes from the constructor.
        return sdf.parse(dateString)

    }

    private fun datesInSameDay(date1: Date, date2: Date): Boolean {

        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        val date1String = format.format(date1)
        val date2String = format.format(date2)

        return date1String == date2String

    }

}
