/*
 * Shows a survey from a locally managed bundle as a RecyclerView list, records the user's answers
 * and uploads them to Firestore. Setup loads the bundle and its saved state into a
 * SurveyViewModel, which SurveyAdapter reads and updates through callbacks for links, answer taps
 * and submission. Submitting checks that every question is answered, asks for confirmation, signs
 * in anonymously with Firebase and adds the answers as a new document. On success the state is
 * marked submitted and saved through SurveyBundleManager, which also saves it on every pause.
 */
package uk.co.lanbetro.core.modules.survey

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.utils.handleUrl

class SurveyFragment: BaseFragment()
{
	companion object {
		/**
		 * Argument key for the survey identifier; setup draws nothing when it is absent.
		 */
		const val ARG_SURVEY_ID = "SURVEY_ID"
		/**
		 * Argument key for the related-items value, used only when the survey data names no
		 * collection.
		 */
		const val ARG_RELATED_ITEMS = "RELATED_ITEMS"
	}

	private lateinit var surveyManager: SurveyBundleManager
	private lateinit var viewModel: SurveyViewModel

	private lateinit var recyclerView: RecyclerView
	private lateinit var viewAdapter: SurveyAdapter
	private lateinit var viewManager: RecyclerView.LayoutManager

	override fun getContentLayout(): Int = R.layout.activity_survey


	override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?)
	{
		// Return on these preconditions failing
		val context = context ?: return
		contentView ?: return
		val surveyID = arguments?.getString(ARG_SURVEY_ID) ?: return

		// Load the bundle and survey state
		surveyManager = SurveyBundleManager(context)
		// An unknown survey ID returns here before viewModel is assigned, which is the case the
		// onPause guard covers.
		val surveyBundle = surveyManager.survey(surveyID) ?: return
		activity?.title = Localiser.translate(surveyBundle.data?.title ?: "Survey")
		// Saved state carries earlier answers, so a reopened survey shows them already selected.
		val surveyState = surveyManager.retrieveSurveyState(context, surveyBundle)

		// Setup the data models
		viewModel = SurveyViewModel(surveyBundle, surveyState)

		// Setup the adapter
		val onUrl: (String?) -> Unit = { url -> url?.let { activity?.let { act -> handleUrl(act, false, url, null, null) } } }
		// After recording the answer, only that question's option rows are refreshed, for example
		// options on rows 4 to 7 give notifyItemRangeChanged(4, 4). Posting defers the refresh
		// until the RecyclerView is not in the middle of its current pass.
		val onAnswerSelected: (Int, Int) -> Unit = { qIndex, aIndex ->
			viewModel.setAnswerSelected(qIndex, aIndex)
			val firstOptionRow = viewModel.items.indexOfFirst { it.questionIndex == qIndex && it.type == SurveyViewModel.ItemType.OPTION }
			val lastOptionRow = viewModel.items.indexOfLast { it.questionIndex == qIndex && it.type == SurveyViewModel.ItemType.OPTION }
			recyclerView.post { viewAdapter.notifyItemRangeChanged(firstOptionRow, 1 + lastOptionRow - firstOptionRow) }
		}
		val onSubmit = { submitSurvey() }
		viewManager = LinearLayoutManager(context)
		viewAdapter = SurveyAdapter(viewModel, onUrl, onAnswerSelected, onSubmit)
		recyclerView = contentView.findViewById<RecyclerView>(R.id.rcvSurvey).apply {
			setHasFixedSize(true)
			layoutManager = viewManager
			adapter = viewAdapter
		}
	}

	private fun submitSurvey()
	{
		// The confirm button is the only route to sendAnswers; unanswered questions get an OK-only
		// dialog instead.
		if (viewModel.allQuestionsAnswered())
		{
			viewModel.data.let { data ->
				alert(data.submitConfirmTitle, data.submitConfirmMessage, "BaseCancel", data.submitConfirmButton) { sendAnswers() }
			}
		}
		else
		{
			viewModel.data.let { data -> alert(data.missingTitle, data.missingMessage, "BaseOK", null, null) }
		}
	}

	/**
	 * A blank collection in the survey data falls back to the related-items value, then to
	 * "default". The progress dialog is dismissed on each of the three outcomes: sign-in failure,
	 * write failure or write success.
	 */
	private fun sendAnswers()
	{
		// Return on these preconditions failing
		val context = context ?: return

		// Get the survey's collection
		val collection = when( viewModel.data.collection )
		{
			"" -> arguments?.getString( ARG_RELATED_ITEMS)?.let { viewModel.relatedItemValue(it, "collection", "default") } ?: "default"
			else -> viewModel.data.collection
		}

		// Create and show dialog
		val progressDialog = ProgressDialog.create(context, Localiser.stringForIdentifier("Survey.Sending") ?: "Sending your answers")
		progressDialog.show()

		// Authenticate and fire up Firestore
		FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener { authTask ->
			if (authTask.isSuccessful)
			{
				// Get the collection
				val firestore = FirebaseFirestore.getInstance().collection(collection)

				// Send the answers collection
				firestore.add(viewModel.state.answers)
					.addOnSuccessListener {
						progressDialog.dismiss()
						surveySent()
					}
					.addOnFailureListener {
						progressDialog.dismiss()
						sendError()
					}
			}
			else
			{
				progressDialog.dismiss()
				sendError()
			}
		}
	}

	private fun surveySent()
	{
		// Return on these preconditions failing
		val context = context ?: return
		val activity = activity ?: return

		// Update the state and save it
		viewModel.state.isSubmitted = true
		// Saving isSubmitted keeps the survey marked as sent when it is reloaded.
		surveyManager.updateSurveyState(context, viewModel.survey, viewModel.state)

		// Show confirmation dialog
		AlertDialog.Builder(context).apply {
			viewModel.data.apply {
				setTitle(Localiser.translate(viewModel.data.title))
				setMessage(Localiser.translate(viewModel.data.submitThankyou))
				if (submitActionTitle != null)
					// The extra action button appears only when the data gives it a title; it
					// opens submitActionUrl.
					setPositiveButton(Localiser.translate(submitActionTitle)) { _, _ -> handleUrl(activity, false, viewModel.data.submitActionUrl!!, null, null) }
				// OK closes the whole activity, not just the dialog.
				setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { _, _ -> activity.finish() }
			}
			show()
		}
	}

	private fun sendError()
	{
		// The message passes through Localiser.translate inside alert.
		alert(viewModel.data.title, "{\$Survey.SendError\$}", "BaseOK", null, null)
	}

	/**
	 * cancelButton is a string identifier resolved with stringForIdentifier, while title, message
	 * and actionButton go through translate. The negative button has no handler, so it only
	 * dismisses. Nothing is shown once the fragment is detached.
	 */
	private fun alert(title: String?, message: String?, cancelButton: String?, actionButton: String?, action: (() -> Unit)?)
	{
		val context = context ?: return
		AlertDialog.Builder(context).setTitle(Localiser.translate(title)).setMessage(Localiser.translate(message)).apply {
			if (cancelButton != null)
				setNegativeButton(Localiser.stringForIdentifier(cancelButton), null)
			if (actionButton != null)
				setPositiveButton(Localiser.translate(actionButton)) { _, _ -> action?.invoke() } }.show()
	}

	override fun onPause()
	{
		super.onPause()
		// Answers are saved on every pause, so a survey left part-way through can be restored from
		// its saved state.
		// Nothing is saved when setup stopped before the survey was loaded.
		if (!::viewModel.isInitialized) return
		context?.let { context -> surveyManager.updateSurveyState(context, viewModel.survey, viewModel.state) }
	}
}
