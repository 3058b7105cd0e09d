package uk.co.lanbetro.core.model

import android.content.Context
import java.util.UUID

/**
 * An id for this install, made once and kept in the heatmap preferences, so uploads from one
 * device can be told apart without identifying the user.
 */
internal class HeatMapDeviceId private constructor(private var id: String?) {

    fun getDeviceId(context: Context): String {
        return id ?: UUID.randomUUID().toString().also {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_DEVICE_ID, it).apply()
            id = it
        }
    }

    companion object {
        private const val PREFS = "HeatMapPrefs"
        private const val PREF_DEVICE_ID = "deviceId"

        fun load(context: Context): HeatMapDeviceId =
            HeatMapDeviceId(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_DEVICE_ID, null))
    }
}
