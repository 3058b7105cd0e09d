/*
 * Parses one quiz bundle's JSON into a Quiz. It also finds the quiz bundle, if any, that is linked
 * to a given trail.
 */
package uk.co.lanbetro.core.model

import android.content.Context

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson

import trikita.log.Log

import uk.co.lanbetro.core.activities.classes.SDMetaLoader

class QuizBundle(context: Context, bundleId: String, container: String)
    : LanbeTroBundle(context, bundleId, container, true) {
    val tag = "QuizBundle"
    var quiz: Quiz? = null

    override fun loadBundle() {
        // If loading fails, the method logs and returns, leaving quiz null and mError unchanged.
        val contents : String = try {
            SDMetaLoader.loadString(localizedPathToBundle)
        } catch (e: Exception) {
            Log.e(tag, "Could not load quiz bundle $bundleId")
            return
        }

        val gson = Gson()
        quiz = gson.fromJson(contents)
        // Tags the parsed quiz with the bundle it came from, replacing any bundleId value from the
        // JSON.
        quiz?.let { it.bundleId = this.bundleId }
        mError = false
    }

    companion object {
        const val TYPE = "quiz"
        const val CONTAINER = "Quizzes"

        /**
         * Returns the id of the first quiz bundle whose quiz links to this trail's bundleId.
         * Returns null when trail is null or no quiz matches.
         */
        fun associatedQuizId(context: Context, trail: TrailBundle?): String? {
            return trail?.let { it ->
                LanbeTroBundleManager.getBundles<QuizBundle>(
                        context, CONTAINER, TYPE, QuizBundle::class.java)
                        .firstOrNull { it.quiz?.linkedTrailId == trail.bundleId }?.let { it.bundleId }
            }
        }
    }
}
