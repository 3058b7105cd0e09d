/*
 * Lists the stored survey bundles and reacts to a tap by opening the survey or explaining why it
 * is locked. setupContentLayout creates the manager, adapter and layout manager and wires a touch
 * listener. A tap goes through surveySelected, which applies the available-or-override_unlock rule
 * also used for the adapter's icon, and then on to showSurvey or showSurveyLocked.
 */
package uk.co.lanbetro.core.modules.survey

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class SurveysListFragment : BaseFragment() {

    override fun getContentLayout(): Int {
        return R.layout.activity_surveys_list
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: SurveysListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var surveyManager: SurveyBundleManager
    private val theme = Theme.getInstance()

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Without a context or view nothing is set up, and the lateinit fields stay unset.
        val context = getContext() ?: return
        if (contentView == null) return

        surveyManager = SurveyBundleManager(context)

        viewManager = LinearLayoutManager(context)

        val surveys = surveyManager.surveys

        viewAdapter = SurveysListAdapter(surveys, surveyManager)

        recyclerView = contentView.findViewById<RecyclerView>(R.id.rcvSurveysList).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        val itemClickListener = object : RecyclerTouchListener.RecyclerItemClickListener {
            override fun onClick(view: View, position: Int) {
                // The position is looked up in surveyManager.surveys, read again at tap time, not
                // in the list handed to the adapter.
                surveySelected(surveyManager.surveys[position])
            }
        }

        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context, itemClickListener))
    }

    private fun surveySelected(survey: SurveyBundle) {
        val context = getContext() ?: return
        val state = surveyManager.retrieveSurveyState(context, survey)
        // A submitted survey is not singled out here; only availability or the theme override
        // decide whether it opens.
        if (state.isAvailable || Theme.getInstance().getBoolean("modules.surveys.override_unlock")) {
            showSurvey(survey)
        }
        else {
            showSurveyLocked(survey)
        }
    }

    private fun showSurvey(survey: SurveyBundle) {
        val context = getContext()
        context?.let {
            val intent = Intent(it, SurveyActivity::class.java)
            // SurveyActivity receives the bundle id under the "SURVEY_ID" extra.
            intent.putExtra("SURVEY_ID", survey.bundleId)
            it.startActivity(intent)
        }
    }

    /**
     * Returns without a dialog when the context, activity or survey data is missing.
     */
    private fun showSurveyLocked(survey: SurveyBundle) {
        val context = getContext() ?: return
        val activity = getActivity() ?: return
        val surveyData = survey.data ?: return

        val dialog = AlertDialog.Builder(context)
                .setTitle(surveyData.title)
                .setMessage(Localiser.translate(surveyData.availability.unavailableMessage))
                .setNeutralButton(Localiser.stringForIdentifier("BaseCancel"), null)
        // The link button is added only when a link title is set; tapping it passes the link URL
        // to handleUrl with the hosting activity.
        if (surveyData.availability.unavailableLinkTitle.isNotEmpty()) {
            dialog.setPositiveButton(Localiser.translate(surveyData.availability.unavailableLinkTitle)) { _, _ ->
                handleUrl(activity, false, surveyData.availability.unavailableLinkUrl, null, null)
            }
        }
        dialog.show()
    }
}
