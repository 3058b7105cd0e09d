/*
 * Holds one quiz as Gson parses it from its bundle's JSON. Each serialized name maps a JSON key to
 * a field, and the default value stays when that key is absent.
 */
package uk.co.lanbetro.core.model

import com.google.gson.annotations.SerializedName

class Quiz {
    /**
     * QuizBundle.associatedQuizId matches this against a trail's bundleId.
     */
    @SerializedName("trail")
    var linkedTrailId: String? = null

    @SerializedName("order")
    var order: Int? = null
        private set

    /**
     * QuizBundle.loadBundle overwrites this with its own bundle id after parsing.
     */
    var bundleId: String = ""

    @SerializedName("title")
    var title: String = ""

    @SerializedName("intro_title")
    var introTitle: String = ""

    @SerializedName("intro_body")
    var introBody: String = ""

    @SerializedName("intro_dismiss")
    var introDismiss: String = ""

    @SerializedName("overview_instructions")
    var overviewInstructions: String = ""

    @SerializedName("all_correct_body")
    var allCorrectBody: String = ""

    @SerializedName("questions")
    var questions = listOf<QuizQuestion>()
}
