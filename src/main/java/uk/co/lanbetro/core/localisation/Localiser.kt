package uk.co.lanbetro.core.localisation

import android.content.Context
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import java.util.Locale
import org.json.JSONObject
import trikita.log.Log
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.AssetReader

/**
 * The app's strings, looked up by identifier.
 *
 * Strings live in the assets as "localisation/<language>.json", one flat JSON object of
 * identifier to text per language. The current language is the one chosen in the language
 * selector (preferences "language", key "current_language"), otherwise the device's. It is used
 * when it has a strings file or is one of the theme's "modules.language_selector.language_ids";
 * otherwise the default language, English, is used. A string missing from the current language
 * is taken from English, and one missing from both reads as its identifier.
 */
object Localiser {
    private const val TAG = "Localiser"
    private const val DEFAULT_LANGUAGE = "en"
    private const val LANGUAGE_PREFS = "language"
    private const val CURRENT_LANG_PREF = "current_language"

    /**
     * CMS values name a string as `{$Identifier$}`.
     */
    private val identifierToken = Regex("\\{\\$(.+?)\\$\\}")

    private var currentLanguage: String? = null
    private var strings = JSONObject()
    private var defaultStrings = JSONObject()

    /**
     * Reads the chosen (or device) language and loads its strings.
     */
    fun setupCurrentLanguageFromSystem(context: Context) {
        val stored = context.getSharedPreferences(LANGUAGE_PREFS, Context.MODE_PRIVATE)
            .getString(CURRENT_LANG_PREF, null)
        val wanted = if (stored.isNullOrEmpty()) Locale.getDefault().language else stored

        defaultStrings = load(context, DEFAULT_LANGUAGE) ?: JSONObject()
        val own = if (wanted == DEFAULT_LANGUAGE) defaultStrings else load(context, wanted)
        val supported = Theme.getInstance()
            .getList("modules.language_selector.language_ids", String::class.java)
            .contains(wanted)

        currentLanguage = if (own != null || supported) wanted else DEFAULT_LANGUAGE
        strings = own ?: defaultStrings
        Log.d(TAG, "Language $currentLanguage")
    }

    fun getCurrentLanguage(): String {
        ensureSetUp()
        return currentLanguage ?: DEFAULT_LANGUAGE
    }

    fun isDefaultLanguage(): Boolean {
        return getCurrentLanguage() == DEFAULT_LANGUAGE
    }

    /**
     * The string for the identifier in the current language; the identifier itself when there is
     * none.
     */
    fun stringForIdentifier(identifier: String?): String? {
        if (identifier == null) {
            return null
        }
        ensureSetUp()
        return lookUp(identifier) ?: identifier
    }

    /**
     * Replaces every `{$Identifier$}` in the text with its string. Text without such a token is
     * looked up as an identifier as a whole, and kept as it is when it is none.
     */
    fun translate(text: String?): String {
        if (text == null) {
            return ""
        }
        ensureSetUp()
        if (identifierToken.containsMatchIn(text)) {
            return identifierToken.replace(text) { lookUp(it.groupValues[1]) ?: it.groupValues[1] }
        }
        return lookUp(text) ?: text
    }

    /**
     * The identifier of a value written as `{$Identifier$}`, or null for any other value.
     */
    fun rawIdentifierFrom(value: String?): String? {
        if (value == null) {
            return null
        }
        return identifierToken.matchEntire(value.trim())?.groupValues?.get(1)
    }

    /**
     * Translates the titles and summaries (and list entries) of every preference on the screen.
     */
    fun translatePreferenceScreen(screen: PreferenceScreen) {
        translatePreference(screen)
    }

    private fun translatePreference(preference: Preference) {
        preference.title?.let { preference.title = translate(it.toString()) }
        preference.summary?.let { preference.summary = translate(it.toString()) }
        if (preference is ListPreference) {
            preference.entries?.let { entries ->
                preference.entries = entries.map { translate(it.toString()) }.toTypedArray()
            }
        }
        if (preference is PreferenceGroup) {
            for (index in 0 until preference.preferenceCount) {
                translatePreference(preference.getPreference(index))
            }
        }
    }

    private fun lookUp(identifier: String): String? {
        return when {
            strings.has(identifier) -> strings.optString(identifier)
            defaultStrings.has(identifier) -> defaultStrings.optString(identifier)
            else -> null
        }
    }

    private fun load(context: Context, language: String): JSONObject? {
        return try {
            JSONObject(AssetReader.readFileAsString(context, "localisation/$language.json"))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Sets up from the running application the first time a string is needed.
     */
    private fun ensureSetUp() {
        if (currentLanguage != null) {
            return
        }
        val context = try {
            // ActivityThread is not in the public SDK, so it is reached by name.
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        } catch (e: Exception) {
            null
        }
        if (context != null) {
            setupCurrentLanguageFromSystem(context)
        }
    }
}
