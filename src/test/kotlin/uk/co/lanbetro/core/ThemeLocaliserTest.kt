/*
 * Checks Theme lookups and Localiser translation against the theme and strings the app loads under
 * Robolectric. The theme test changes two keys in the shared Theme through TestContent.setTheme,
 * and tearDown drops that Theme so the next test reads it again. The localiser test changes
 * nothing and reads the language already set up.
 */
package uk.co.lanbetro.core

import android.graphics.Color
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

@RunWith(RobolectricTestRunner::class)
class ThemeLocaliserTest {

    /**
     * Runs after every test because setTheme writes into the shared Theme instance, so the
     * overridden keys would otherwise leak into later tests.
     */
    @After
    fun tearDown() {
        TestContent.resetTheme()
    }

    @Test
    fun themeReadsDottedKeysAndSectionColours() {
        TestContent.setTheme(
            "sections.river.title_color" to "#FF0000",
            "modules.trails.title_color" to "colors.primary",
        )
        val theme = Theme.getInstance()
        assertEquals(600, theme.getInt("modules.location_alerts.location_valid_for"))
        // Missing keys give defaults rather than throwing: false for a boolean, null for a string.
        assertEquals(listOf(false, null), listOf(theme.getBoolean("modules.trails.missing"), theme.getString("general.missing")))
        // Section "river" has its own title_color, so getColor with that section returns it:
        // "#FF0000" parses to Color.RED.
        assertEquals(Color.RED, theme.getColor("river", "modules.trails.title_color"))
        // Section "park" has no override, so the module's value "colors.primary" is used and
        // followed to the colour stored under that name.
        assertEquals(Color.parseColor("#1565C0"), theme.getColor("park", "modules.trails.title_color"))
        // An absent colour falls back to the base colour its name suggests.
        assertEquals(Color.parseColor("#212121"), theme.getColor("modules.badges.heading_text_color"))
    }

    @Test
    fun localiserTranslatesIdentifiersAndTokens() {
        assertEquals("Stop", Localiser.stringForIdentifier("LocationServiceStop"))
        // An unknown identifier comes back unchanged, not empty.
        assertEquals("NoSuchString", Localiser.stringForIdentifier("NoSuchString"))
        // A {$Id$} token inside longer text is replaced in place and the text around it is kept.
        assertEquals("Done: You have completed the trail!", Localiser.translate("Done: {\$TrailCompletionCompleted\$}!"))
        assertEquals("Show app", Localiser.translate("LocationServiceShowApp"))
        assertEquals("plain words", Localiser.translate("plain words"))
        // Spaces around the token are ignored and the marks are stripped; a bare identifier
        // without marks gives null.
        assertEquals("LocationServiceStop", Localiser.rawIdentifierFrom(" {\$LocationServiceStop\$} "))
        assertNull(Localiser.rawIdentifierFrom("LocationServiceStop"))
        assertFalse(Localiser.getCurrentLanguage().isEmpty())
    }
}
