/*
 * Drives the settings screen reached through the settings link and checks each preference in two
 * ways: the value stored in the default shared preferences, and the effect elsewhere in the app.
 * The effects checked are the location service stopping and starting, distance formatting,
 * summaries, and the screens opened for content update, theme and language. The two colour tests
 * change the theme's palettes through TestContent.setTheme. They restore the palettes in a finally
 * block, so a failing assertion cannot leave a changed palette for later tests.
 */
package uk.co.lanbetro.core.screens

import android.content.DialogInterface
import android.graphics.Color
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.model.HeatmapManager
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity
import uk.co.lanbetro.core.modules.mapping.Distance
import uk.co.lanbetro.core.modules.settings.SettingsFragment
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.services.LocationService

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun settingsStoreAndApplyEachPreferenceAndOpenUpdateLanguageAndTheme() {
        installContent()
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val main = startMain(followLink("wt://settings"))
        // The settings link opens inside the main screen, which must host exactly one
        // SettingsFragment; single() fails the test on none or several.
        val settings = main.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        // findPreference returns null for an unknown key, so the !! makes a wrong key fail here
        // rather than at a later call.
        fun <T : Preference> pref(key: String) = settings.findPreference<T>(key)!!
        // Clears the services recorded while the main screen came up, so the nextStartedService
        // read below can only be the restart caused by the second alerts click.
        shadowOf(app).clearStartedServices()

        // Alerts at places: off stops the location service, on starts it again.
        val alerts = pref<CheckBoxPreference>(app.getString(R.string.pref_check_alert_at_places))
        alerts.performClick()
        // The read defaults to true, so false here proves that false was stored, not that the key
        // is missing.
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_check_alert_at_places), true))
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("You will not be alerted near places", alerts.summary.toString())
        alerts.performClick()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Heatmap tracking, distance units and text size are stored and read where they are used.
        pref<CheckBoxPreference>(app.getString(R.string.pref_heatmap_tracking)).performClick()
        assertFalse(HeatmapManager.isEnabled(app))
        val distance = pref<ListPreference>(app.getString(R.string.pref_distance_units))
        // callChangeListener only runs the preference's listener and returns whether it accepts
        // the value; the value is then set by hand, as choosing a list entry would.
        assertTrue(distance.callChangeListener("kilometres"))
        distance.value = "kilometres"
        assertEquals("Distances in kilometres", distance.summary.toString())
        // Worked example: 1500 metres with kilometres stored as the unit system gives "1.5 km".
        assertEquals("1.5 km", Distance(1500.0).toStringUsingDefaultUnitSystem(app))
        val fontSize = pref<ListPreference>(app.getString(R.string.pref_font_size))
        assertTrue(fontSize.callChangeListener("large"))
        fontSize.value = "large"
        assertEquals("large", prefs.getString(app.getString(R.string.pref_font_size), null))
        assertEquals("Text size: large", fontSize.summary.toString())

        // The content update (menu), the content theme and a new language (through the update).
        shadowOf(main).clickMenuItem(R.id.content_update)
        assertEquals(UpdaterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        pref<Preference>("theme").performClick()
        assertEquals(ContentThemeSelectorActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        pref<Preference>("language").performClick()
        // Idling lets the language chooser dialog show; item 1 is the second language in its list.
        idle()
        ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(1) }
        idle()
        val update = shadowOf(main).nextStartedActivity
        assertEquals(UpdaterActivity::class.java.name, update.component!!.className)
        // A language change launches the updater with FORCE_UPDATE true, unlike the menu route
        // above, whose extras are not checked.
        assertTrue(update.getBooleanExtra("FORCE_UPDATE", false))
    }

    @Test
    fun textColourSameAsBackgroundMovesToTheNextColour() {
        installContent()
        val app = RuntimeEnvironment.getApplication()
        // Three text colours and two backgrounds; white is the second text colour and the first
        // background, which is the background in use here.
        TestContent.setTheme("modules.settings.foreground_colors" to JSONArray(listOf("#212121", "#FFFFFF", "#1565C0")),
            "modules.settings.background_colors" to JSONArray(listOf("#FFFFFF", "#000000")))
        try {
            val screen = startMain(followLink("wt://settings"))
            val settings = screen.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
            settings.findPreference<Preference>(app.getString(R.string.pref_font_colour))!!.performClick()
            idle()
            // White text on the white background is refused: the next colour of the palette is used.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            idle()
            assertEquals("The text and background colours must differ.", shownDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
            // After the warning is closed, the stored text colour is #1565C0, the entry after
            // white (index 2), not white (index 1).
            clickDialogButton(DialogInterface.BUTTON_NEUTRAL)
            // Defaults to 0, so a missing value cannot match the expected colour.
            val stored = PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.pref_font_colour), 0)
            assertEquals(Color.parseColor("#1565C0"), stored)
        } finally {
            TestContent.resetTheme()
        }
    }

    @Test
    fun backgroundColourWithoutItsPaletteIsKept() {
        installContent()
        val app = RuntimeEnvironment.getApplication()
        // Mapping the key to null removes the background palette from the theme.
        TestContent.setTheme("modules.settings.background_colors" to null)
        try {
            val screen = startMain(followLink("wt://settings"))
            val settings = screen.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
            // A background equal to the text colour, with no background palette to move on in.
            val background = settings.findPreference<Preference>(app.getString(R.string.pref_background_colour))!!
            // True means the listener accepts the clashing colour rather than refusing or
            // replacing it.
            assertTrue(background.callChangeListener(Color.parseColor("#212121")))
        } finally {
            TestContent.resetTheme()
        }
    }
}
