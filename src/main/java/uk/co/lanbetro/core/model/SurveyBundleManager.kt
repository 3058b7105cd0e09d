/*
 * Loads the survey bundles from the Surveys container and keeps each survey's progress in private
 * SharedPreferences, one encoded SurveyState string per bundle id under "survey_" plus that id.
 * Construction runs one availability pass with empty type and data and no notifications. Later
 * calls to updateSurveyAvailability pass an event's type and data, unlock the surveys whose rule
 * matches, save the new state and, by default, notify the user.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import uk.co.lanbetro.core.modules.notifications.NotificationHelper

class SurveyBundleManager(context: Context) {
    var surveys = listOf<SurveyBundle>()

    init {
        val bundles = LanbeTroBundleManager.getBundles(context, SurveyBundle.CONTAINER, SurveyBundle.TYPE, SurveyBundle::class.java)
        surveys = bundles.toList()
        // A survey whose availability type and data are both empty unlocks here, without a
        // notification.
        updateSurveyAvailability(context, "", "", false)
    }

    fun survey(surveyID: String) = surveys.firstOrNull{ it.bundleId == surveyID }

    fun updateSurveyAvailability(context: Context, type: String, data: String, raiseNotifications: Boolean = true) {
        surveys.forEach {
            val state = retrieveSurveyState(context, it)
            val isAvailable = it.data?.availability?.shouldUnlock(type, data) ?: false
            // Only a change from locked to unlocked is saved, so a survey already stored as
            // available raises no second notification.
            if (!state.isAvailable && isAvailable) {
                state.isAvailable = true
                updateSurveyState(context, it, state)
                if (raiseNotifications) {
                    NotificationHelper.showSurveyAvailableNotification(context, it)
                }
            }
        }
    }

    fun retrieveSurveyState(context: Context, survey: SurveyBundle): SurveyState {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val encodedState = prefs.getString(surveyStateKey(survey), "") ?: ""
        return SurveyState.decode(encodedState)
    }

    fun updateSurveyState(context: Context, survey: SurveyBundle, state: SurveyState) {
        val encodedState = state.encode()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(surveyStateKey(survey), encodedState).apply()
    }

    private fun surveyStateKey(survey: SurveyBundle) = "survey_" + survey.bundleId

    companion object {
        const val PREFS = "SurveyPrefs"
    }
}
