/*
 * Reads a survey bundle's localized JSON file into a Survey with Gson. mError is cleared only
 * after the text has been read and parsed.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import trikita.log.Log
import uk.co.lanbetro.core.activities.classes.SDMetaLoader

class SurveyBundle(context: Context, bundleId: String, container: String) : LanbeTroBundle(context, bundleId, container, true) {
    companion object {
        const val TYPE = "survey"
        const val CONTAINER = "Surveys"
    }

    val tag = "SurveyBundle"

    var data: Survey? = null

    override fun loadBundle() {
        // Load the data.
        val text: String
        try {
            text = SDMetaLoader.loadString(this.localizedPathToBundle)
        } catch (e: Exception) {
            Log.e(tag, "Could not load survey bundle ${this.bundleId}")
            // If the read fails, data stays null, so SurveyBundleManager treats this survey as
            // never unlocking.
            return
        }

        val gson = Gson()
        data = gson.fromJson<Survey>(text)
        mError = false
    }
}
