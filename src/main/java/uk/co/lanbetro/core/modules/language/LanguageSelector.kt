/*
 * Stores the user's chosen language in private SharedPreferences and decides whether to offer a
 * picker. presentUi shows a non-cancelable list of language names from the theme. The picked index
 * selects the id at the same position; that id is saved and applied through Localiser, then the
 * bundle cache is cleared before completion runs. A Cancel button appears only once a choice is
 * stored, so a first-time user must pick one. getCurrentLanguage falls back to the device locale's
 * language when nothing is stored.
 */
package uk.co.lanbetro.core.modules.language

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.theme.Theme

class LanguageSelector(aContext: Context) {

    /**
     * The application context is kept, so the selector holds no reference to a passed-in activity.
     */
    val context : Context = aContext.applicationContext
    val LANGUAGE_PREFS = "language"
    val CURRENT_LANG_PREF = "current_language"

    fun getCurrentLanguage(): String {
        val prefs = preferences()
        var pref = prefs.getString(CURRENT_LANG_PREF, null)
        // An empty stored value also falls back to the device language.
        if (pref == null || pref == "") {
            pref = Locale.getDefault().language
        }

        return pref!!
    }

    fun setCurrentLanguage(value: String) {
        // apply updates the in-memory preferences at once, so Localiser can read the new value
        // before it is written to disk.
        preferences().edit().putString(CURRENT_LANG_PREF, value).apply()
        Localiser.setupCurrentLanguageFromSystem(context)
    }

    fun languageSet(): Boolean {
        if (!languageSelectorAvailable())
            return false

        // A stored empty string counts as set here, although getCurrentLanguage treats it as
        // unset.
        return preferences().getString(CURRENT_LANG_PREF, null) != null
    }

    fun languageSelectorAvailable(): Boolean {
        if (!Theme.getInstance().getBoolean("modules.language_selector.enabled"))
            return false

        // The selector is hidden when the device language equals the configured value.
        return Locale.getDefault()
            .getLanguage() != Theme.getInstance().getString("modules.language_selector.hide_if_device_language")
    }

    private fun preferences(): SharedPreferences {
        return context.getSharedPreferences(LANGUAGE_PREFS, Context.MODE_PRIVATE)
    }

    fun presentUi(activity: Activity, completion: (() -> Unit)? = null) {
        val languageNames = Theme.getInstance().getList(
            "modules.language_selector.language_names",
            String::class.java
        )

        val options = languageNames.toTypedArray()

        val builder = AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle(Theme.getInstance().getString("modules.language_selector.instructions"))
            .setItems(options) { dialog, which ->
                val languageId = Theme.getInstance().getList(
                    "modules.language_selector.language_ids",
                    String::class.java
                )[which]

                setCurrentLanguage(languageId)
                LanbeTroBundleManager.clearCache()

                dialog.dismiss()
                completion?.invoke()
            }

        if (languageSet()) {
            builder.setNegativeButton(
                Localiser.stringForIdentifier("BaseCancel"),
                null
            )
        }

        builder.show()
    }
}
