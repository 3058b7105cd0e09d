/*
 * Wraps a survey bundle and its answer state as a flat list of rows for display. The rows are
 * built once from the questions, and each row's indices let the accessors reach its question,
 * option or answer. Answers live in state.answers keyed by question id: choice answers store the
 * option id, text answers store the text.
 */
package uk.co.lanbetro.core.modules.survey

import android.net.Uri

import uk.co.lanbetro.core.model.Survey
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.SurveyOption
import uk.co.lanbetro.core.model.SurveyQuestion
import uk.co.lanbetro.core.model.SurveyState

class SurveyViewModel(val survey: SurveyBundle, val state: SurveyState) {

    enum class ItemType(val value: Int) {
        TITLE(0),
        QUESTION(1),
        OPTION(2),
        TEXT(3),
        SUBMIT(4),
    }

    class Item(val type: ItemType,
               val questionIndex: Int? = null,
               val optionIndex: Int? = null,
               val optional: Boolean = false,
               val maxLength: Int? = null)

    val data: Survey
        get() = survey.data!!

    fun linkUrl(): String? {
        return data.linkUrl
    }

    /**
     * Rows run TITLE, then for each question a QUESTION row followed by either one TEXT row for
     * type "text" or one OPTION row per option, then SUBMIT. For example, a text question plus a
     * three-option question give 8 rows.
     */
    val items: List<Item> = mutableListOf<Item>().apply {
        add(Item(ItemType.TITLE))
        survey.data?.questions?.forEachIndexed { qindex, question ->
            add(Item(ItemType.QUESTION, qindex))
            if (question.type == "text") {
                add(Item(ItemType.TEXT, qindex,
                    optional = question.optional ?: false,
                    maxLength = question.maxLength))
            }
            else question.options.forEachIndexed { oindex, _ ->
                add(Item(ItemType.OPTION, qindex, oindex))
            }
        }
        add(Item(ItemType.SUBMIT))
    }

    /**
     * Optional questions pass; a null questions list gives false, while an empty one gives true.
     */
    fun allQuestionsAnswered(): Boolean {
        val questions = survey.data?.questions ?: return false

        return questions.all { q ->
            q.optional == true || state.answers[q.id]?.isNotEmpty() == true
        }
    }

    fun question(index: Int): SurveyQuestion {
        return data.questions!![index]
    }

    fun answer(questionIndex: Int, answerIndex: Int): SurveyOption {
        return data.questions!![questionIndex].options[answerIndex]
    }

    fun answerSelected(questionIndex: Int, answerIndex: Int): Boolean {
        val q = data.questions!![questionIndex]
        return state.answers[q.id] == q.options[answerIndex].id
    }

    fun setAnswerSelected(questionIndex: Int, answerIndex: Int) {
        val q = data.questions!![questionIndex]
        val a = q.options[answerIndex]
        state.answers[q.id] = a.id
    }

    fun setAnswerText(questionIndex: Int, text: String) {
        val q = data.questions!![questionIndex]
        state.answers[q.id] = text
    }

    fun answerText(questionIndex: Int): String {
        val q = data.questions!![questionIndex]
        return state.answers[q.id] ?: ""
    }

    /**
     * Appends items as a query string to a fixed base so Uri can parse it, then returns the value
     * for key, or defaultValue when it is absent.
     */
    fun relatedItemValue(items: String, key: String, defaultValue: String): String {
        val url = "http://example/com?$items"
        val uri = Uri.parse(url)
        return uri.getQueryParameter(key) ?: defaultValue
    }
}
