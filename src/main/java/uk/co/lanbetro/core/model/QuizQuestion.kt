/*
 * Gson model of one quiz question: its text, answer options and integer correct field.
 */
package uk.co.lanbetro.core.model

import com.google.gson.annotations.SerializedName

class QuizQuestion {
    @SerializedName("correct")
    var correct = 0

    @SerializedName("text")
    var text = ""

    @SerializedName("options")
    var options = listOf<String>()
}
