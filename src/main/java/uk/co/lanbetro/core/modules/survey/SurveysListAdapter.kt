/*
 * Binds a list of survey bundles to RecyclerView rows that show a translated title and a state
 * icon. Themed colours, font and tints are applied once per created view holder. Each bind asks
 * the manager for the survey's state afresh.
 */
package uk.co.lanbetro.core.modules.survey

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.theme.Theme

class SurveysListAdapter(
    private val surveys: List<SurveyBundle>,
    private val manager: SurveyBundleManager) :
    RecyclerView.Adapter<SurveysListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val state: ImageView = view.findViewById(R.id.imgSurveyState)
        val title: TextView = view.findViewById(R.id.txtSurveyTitle)
        val disclosure: ImageView = view.findViewById(R.id.menu_disclosure)
        val divider: View = view.findViewById(R.id.menu_divider)
    }

    /**
     * Styling is done here rather than in onBindViewHolder because it does not depend on the
     * survey, so recycled rows keep it.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup,
                                    viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.surveys_list_item, viewGroup, false)
        val vh = ViewHolder(view)

        val theme = Theme.getInstance()
        theme.applyColorToTextView("general.ui_screen_primary_text_color", vh.title)
        theme.setFont("general.ui_screen_primary_text_font", vh.title)
        theme.applyTintToImage("general.ui_accessory_tint_color", vh.disclosure)
        theme.applyTintToImage("general.ui_accessory_tint_color", vh.state)
        theme.applyColorToView("general.ui_table_separator_color", vh.divider)

        return vh
    }

    override fun getItemCount(): Int {
        return surveys.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val survey = surveys[position]
        // Throws if the bundle has no data.
        holder.title.text = Localiser.translate(survey.data!!.title)
        val context = holder.title.context

        val state = manager.retrieveSurveyState(context, survey)
        // Submitted wins; otherwise the unlocked icon shows when the survey is available or the
        // theme's override_unlock flag is set, else the locked icon. So a submitted but
        // unavailable survey still shows as completed.
        holder.state.setImageResource(if (state.isSubmitted) R.drawable.survey_completed else
            if (state.isAvailable || Theme.getInstance().getBoolean("modules.surveys.override_unlock")) R.drawable.survey_unlocked
            else R.drawable.survey_locked)
    }
}
