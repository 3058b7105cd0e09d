/*
 * Wire form of a location sample, with its millisecond time formatted as a UTC timestamp; for
 * example, time 0 becomes 1970-01-01T00:00:00Z.
 */
package uk.co.lanbetro.core.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class HeatmapLocationDelivery(time: Long, val lng: Double, val lat: Double) {
    val date: String

    init {
        val formatter = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            Locale.US
        )
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        date = formatter.format(Date(time))
    }
}
