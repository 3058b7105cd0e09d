/*
 * Goes from the surveys list to a single survey. A locked survey explains why it is locked, and
 * SurveyBundleManager then unlocks it as a finished trail would. The survey screen refuses to
 * submit until the required question is answered, then sends the answers to the Firestore
 * "visitor-feedback" collection and closes. A second test opens an unknown survey id and takes it
 * through its whole lifecycle. A third binds one text-row holder first to a five-letter question
 * and then to the comments row, to check that the saved comment is not cut short. dialogMessage
 * reads the message of the dialog now shown.
 */
package uk.co.lanbetro.core.screens

import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.net.URI
import uk.co.lanbetro.core.utils.buildIntentFromUrl
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.modules.survey.SurveyActivity
import uk.co.lanbetro.core.modules.survey.SurveysListFragment
import uk.co.lanbetro.core.updater.startScreen

@RunWith(RobolectricTestRunner::class)
class SurveyTest {

    private fun dialogMessage() = shownDialog()!!.findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun surveysListThenSurveyAnsweredAndSubmitted() {
        installContent()
        val app = RuntimeEnvironment.getApplication()

        // The list: the riverside survey is locked until its trail is done.
        val main = openRoutedLink("wt://surveys")
        val list = main.findViewById<RecyclerView>(R.id.rcvSurveysList)
        // The list has one row, the riverside survey.
        assertEquals(1, rowTexts(list).size)
        tapRow(list, 0)
        assertEquals("Finish the Riverside Walk first.", dialogMessage())
        shownDialog()!!.dismiss()
        // Completing the trail unlocks it, as the trail's last check-in does.
        SurveyBundleManager(app).updateSurveyAvailability(app, "trail", "trail-riverside", false)
        tapRow(list, 0)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(SurveyActivity::class.java.name, opened.component!!.className)
        assertEquals("survey-riverside", opened.getStringExtra("SURVEY_ID"))

        // The survey: rows title, question, two options, question, text, submit.
        val survey = startScreen(opened).also { idle() }
        val rows = survey.findViewById<RecyclerView>(R.id.rcvSurvey)
        // Its result is unused. Only rows that are laid out can be found by
        // findViewHolderForAdapterPosition, which row relies on, and !! fails for any other row.
        rowTexts(rows)
        fun row(position: Int) = rows.findViewHolderForAdapterPosition(position)!!.itemView
        // Submitting without the required answer is refused.
        row(6).findViewById<Button>(R.id.btnSubmit).performClick()
        idle()
        assertEquals("Please answer every question.", dialogMessage())
        shownDialog()!!.dismiss()

        // Row 2 is the first option of the first question; it is stored as "yes" for q1.
        row(2).findViewById<TextView>(R.id.txtOption).performClick()
        idle()
        row(6).findViewById<Button>(R.id.btnSubmit).performClick()
        idle()
        assertEquals("Sent anonymously.", dialogMessage())
        // The positive button confirms the anonymous send.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        idle()

        val sent = FirebaseFirestore.getInstance().collection("visitor-feedback").documents
        // The newest document sent carries the chosen option under the question id q1.
        assertEquals("yes", sent.last().data["q1"])
        assertEquals("Thank you!", dialogMessage())
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL)
        // The neutral button on the thanks dialog closes the survey screen.
        assertTrue(survey.isFinishing)
    }

    @Test
    fun unknownSurveyOpensAndClosesEmpty() {
        installContent()
        // An unknown survey id still resolves to an intent; !! would fail the test if it did not.
        val intent = buildIntentFromUrl(RuntimeEnvironment.getApplication(), URI.create("wt://survey/nowhere"), null)!!
        startScreen(intent)
        // setup() takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup()
        // No rows: an unknown survey shows nothing.
        assertEquals(0, controller.get().findViewById<RecyclerView>(R.id.rcvSurvey).childCount)
        // Leaving it saves no state (there is none) and does not fail.
        controller.pause().stop().destroy()
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun aRecycledTextRowShowsTheWholeSavedAnswer() {
        installContent()
        val app = RuntimeEnvironment.getApplication()
        // After the comments (rows 4, 5), a question of initials, five letters at most (rows 6, 7).
        val meta = java.io.File(LanbeTroBundleManager.rootBundlesPath(app), "Surveys/survey-riverside/en/metadata.json")
        // Adds q3 after the entry that ends with "optional": true}. If that text is not in the
        // file, replace changes nothing, and rows 6 and 7 would not be the initials.
        meta.writeText(meta.readText().replace("\"optional\": true}", "\"optional\": true}, {\"id\": \"q3\", \"title\": \"Initials\", \"text\": \"Yours?\", \"type\": \"text\", \"maxLength\": 5}"))
        val surveys = SurveyBundleManager(app)
        val bundle = surveys.survey("survey-riverside")!!
        // Makes the survey available and stores a q2 answer of 11 characters, more than q3's limit
        // of 5.
        surveys.updateSurveyState(app, bundle, surveys.retrieveSurveyState(app, bundle).apply { isAvailable = true; answers["q2"] = "A fine walk" })
        val screen = openLink("wt://survey/riverside")
        val rows = screen.findViewById<RecyclerView>(R.id.rcvSurvey)
        val adapter = rows.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The initials' row, then recycled for the comments.
        val holder = adapter.createViewHolder(rows, adapter.getItemViewType(7))
        // Binding row 7 first gives the holder q3's five-character limit.
        adapter.bindViewHolder(holder, 7)
        // Rebinding to row 5 must drop that limit. If it stayed, "A fine walk" would show as "A
        // fin".
        adapter.bindViewHolder(holder, 5)
        assertEquals("A fine walk", holder.itemView.findViewById<TextView>(R.id.txtText).text.toString())
    }
}
