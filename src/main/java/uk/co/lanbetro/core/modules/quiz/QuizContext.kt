/*
 * Holds one quiz's progress in memory and persists it to the shared preferences file named quiz.
 * The progress is the set of questions answered correctly, the set answered wrongly, and the
 * answer chosen for each question. load must run first: it sets the quiz id that prefixes every
 * key and replaces all in-memory state with what is stored. markAnswer and reset change that state
 * and save at once, while separate instances for the same quiz see each other's changes only after
 * calling load again. The question count and the completion check read the quiz bundle on each
 * call rather than caching it.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.Context
import android.content.SharedPreferences

import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.QuizBundle

class QuizContext(context: Context) {
    private val context: Context
    var quizId: String? = null

    /**
     * Question numbers are kept as strings because they are persisted as string sets. markAnswer
     * keeps each question in at most one of these two sets.
     */
    private val correctAnswers: MutableSet<String> = LinkedHashSet<String>()
    private val wrongAnswers: MutableSet<String> = LinkedHashSet<String>()
    /**
     * Maps a zero-based question number to the chosen answer number.
     */
    private val selectedAnswers: MutableMap<Int, Int> = LinkedHashMap<Int, Int>()

    init {
        // Keeping the application context means a long-lived instance does not hold on to an
        // activity.
        this.context = context.applicationContext
    }

    fun load(quizId: String) {
        this.quizId = quizId
        val preferences: SharedPreferences = preferences()

        // Clearing first means a missing key leaves an empty set rather than data from a
        // previously loaded quiz.
        correctAnswers.clear()
        correctAnswers.addAll(
            preferences.getStringSet(
                correctAnswersKey(),
                mutableSetOf<String>()
            ) ?: emptySet()
        )
        wrongAnswers.clear()
        wrongAnswers.addAll(
            preferences.getStringSet(
                wrongAnswersKey(),
                mutableSetOf<String>()
            ) ?: emptySet()
        )
        selectedAnswers.clear()
        // Selected answers are stored as "questionNumber=answerNumber" entries
        val selectedAnswersSet: Set<String> = preferences.getStringSet(
            selectedAnswersKey(),
            mutableSetOf<String>()
        ) ?: emptySet()
        for (selectedAnswer in selectedAnswersSet) {
            // For example, the entry 3=1 becomes selectedAnswers[3] = 1. An entry that lacks
            // either part, or has a non-numeric part, throws here.
            val tokens: List<String> = selectedAnswer.split("=")
            val questionNumber = tokens[0].toInt()
            val answerNumber = tokens[1].toInt()
            selectedAnswers[questionNumber] = answerNumber
        }
    }

    fun save() {
        val editor = preferences().edit()
        // toSet gives the editor new sets rather than the live mutable collections. apply updates
        // the in-memory preferences at once and writes to disk in the background.
        editor.putStringSet(correctAnswersKey(), correctAnswers.toSet())
        editor.putStringSet(wrongAnswersKey(), wrongAnswers.toSet())
        editor.putStringSet(
            selectedAnswersKey(),
            selectedAnswers.entries.map { entry -> "${entry.key}=${entry.value}" }.toSet()
        )
        editor.apply()
    }

    fun selectedAnswer(questionNumber: Int): Int? = selectedAnswers[questionNumber]
    fun hasAnswerBeenAttempted(questionNumber: Int): Boolean {
        return correctAnswers.contains(questionNumber.toString()) ||
                wrongAnswers.contains(questionNumber.toString())
    }

    fun isAnswerCorrect(questionNumber: Int): Boolean =
        correctAnswers.contains(questionNumber.toString())

    fun isAnswerWrong(questionNumber: Int): Boolean =
        wrongAnswers.contains(questionNumber.toString())

    fun markAnswer(questionNumber: Int, answerNumber: Int, correct: Boolean) {
        if (correct) {
            // Removing from the opposite set first keeps each question in only one set. For
            // example, question 2 answered wrong and then right ends up only in the correct set,
            // and the latest answer number replaces the earlier one.
            wrongAnswers.remove(questionNumber.toString())
            correctAnswers.add(questionNumber.toString())
        } else {
            correctAnswers.remove(questionNumber.toString())
            wrongAnswers.add(questionNumber.toString())
        }
        selectedAnswers[questionNumber] = answerNumber
        save()
    }

    val isQuizStarted: Boolean
        get() {
            // Only a marked answer counts as starting. Since markAnswer always adds to one of the
            // two sets, any marked question makes this true.
            return correctAnswers.size > 0 || wrongAnswers.size > 0
        }
    val isQuizCompletedCorrectly: Boolean
        get() {
            val bundle =
                LanbeTroBundleManager.getBundle(
                    context,
                    quizId,
                    "Quizzes",
                    "quiz",
                    QuizBundle::class.java
                )
            val quiz = bundle.quiz ?: return false
            val questions = quiz.questions
            // True only when the correct count equals the question count, for example 5 of 5. It
            // is false when the bundle has no quiz.
            return correctAnswers.size == questions.size
        }

    fun numberOfQuestions(): Int {
        val bundle =
            LanbeTroBundleManager.getBundle(
                context,
                quizId,
                "Quizzes",
                "quiz",
                QuizBundle::class.java
            )
        val quiz = bundle.quiz
        return if (quiz == null) 0 else quiz.questions.size
    }

    fun numberOfCorrectAnswers(): Int = correctAnswers.size
    fun numberOfWrongAnswers(): Int = wrongAnswers.size

    private fun preferences(): SharedPreferences {
        // All quizzes share this file; keys are prefixed with the quiz id.
        return context.getSharedPreferences("quiz", Context.MODE_PRIVATE)
    }

    private fun correctAnswersKey(): String {
        // With quiz id abc this gives abc.correct, which keeps quizzes apart inside the shared
        // file.
        return "$quizId.correct"
    }

    private fun wrongAnswersKey(): String {
        return "$quizId.wrong"
    }

    private fun selectedAnswersKey(): String {
        return "$quizId.selected"
    }

    fun reset() {
        correctAnswers.clear()
        wrongAnswers.clear()
        selectedAnswers.clear()
        // Saving the emptied collections means a later load by any instance also finds no
        // progress.
        save()
    }
}
