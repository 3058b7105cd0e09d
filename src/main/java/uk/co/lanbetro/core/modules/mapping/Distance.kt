package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import androidx.preference.PreferenceManager
import java.text.DecimalFormat
import uk.co.lanbetro.core.R

/**
 * A distance in metres, shown in the unit system chosen in the settings (miles unless the user
 * picked kilometres), with at most two decimals.
 */
class Distance(private val metres: Double) {

    fun toStringUsingDefaultUnitSystem(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val units = prefs.getString(context.getString(R.string.pref_distance_units), "miles")
        return if (units == "miles") {
            DecimalFormat("#.##").format(metres / METRES_PER_MILE) + " miles"
        } else {
            DecimalFormat("#.##").format(metres / 1000.0) + " km"
        }
    }

    companion object {
        private const val METRES_PER_MILE = 1609.344
    }
}
