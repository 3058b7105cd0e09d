/*
 * Shows a survey as a scrolling list in which each row is one entry of viewModel.items: a title, a
 * question, an answer option, a free-text answer or a submit button. getItemViewType turns each
 * item's type into an integer, onCreateViewHolder inflates and themes the matching layout once per
 * holder, and onBindViewHolder fills it with translated text from the view model each time a row
 * comes into view. The adapter keeps no state of its own: selection and typed text are read from
 * viewModel on every bind. User actions go out through the urlHandler, answerSelected and submit
 * callbacks, or back into viewModel for typed text.
 */
package uk.co.lanbetro.core.modules.survey

import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

/**
 * The callbacks are called from click and text listeners set during binding; urlHandler may get a
 * null url when the view model has a link title but no link URL.
 */
internal class SurveyAdapter(
    private val viewModel: SurveyViewModel,
    private val urlHandler: (url: String?) -> Unit,
    private val answerSelected: (questionIndex: Int, answerId: Int) -> Unit,
    private val submit: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    internal class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txtTitle)
        val instructions: TextView = view.findViewById(R.id.txtInstructions)
        val button: Button = view.findViewById(R.id.btnTitleLink)
    }

    internal class QuestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txtQuestionTitle)
        val body: TextView = view.findViewById(R.id.txtQuestionBody)
        val button: Button = view.findViewById(R.id.btnQuestionLink)
    }

    internal class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Although named as a radio button, it is a TextView whose left compound drawable shows
         * the selected or unselected state.
         */
        val radioButton: TextView = view.findViewById(R.id.txtOption)
    }

    internal class TextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * SurveyEditText is used for its setOnChanged hook, which passes each edit back to the
         * view model.
         */
        val editText: SurveyEditText = view.findViewById(R.id.txtText)
        val lengthText: TextView = view.findViewById(R.id.txtLength)
    }

    internal class SubmitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: Button = view.findViewById(R.id.btnSubmit)
    }

    override fun getItemViewType(position: Int): Int {
        // The type's value becomes the view type that onCreateViewHolder maps back.
        val item = viewModel.items[position]
        return item.type.value
    }

    /**
     * Any view type that matches none of QUESTION, TEXT, OPTION or SUBMIT falls through to the
     * title layout, so the title row and unknown types share one holder. Theming is done here
     * rather than in binding because it is the same for every row of a type.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val theme = Theme.getInstance()
        if (viewType == SurveyViewModel.ItemType.QUESTION.value) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_survey_question, parent, false)
            return QuestionViewHolder(view).apply {
                title.apply {
                    setTextColor(theme.getColor("modules.surveys.title_color"))
                    theme.setFont("modules.surveys.title_font", this)
                }
                body.apply {
                    setTextColor(theme.getColor("modules.surveys.instructions_color"))
                    theme.setFont("modules.surveys.instructions_font", this)
                }
                theme.themeButton(button, null)
            }
        } else if (viewType == SurveyViewModel.ItemType.TEXT.value) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_survey_text, parent, false)
            return TextViewHolder(view).apply {
                editText.apply {
                    setTextColor(theme.getColor("modules.surveys.instructions_color"))
                    theme.setFont("modules.surveys.option_font", this)
                }
                lengthText.apply {
                    setTextColor(theme.getColor("modules.surveys.instructions_color"))
                    theme.setFont("modules.surveys.option_font", this)
                }
            }
        } else if (viewType == SurveyViewModel.ItemType.OPTION.value) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_survey_option, parent, false)
            return OptionViewHolder(view).apply {
                radioButton.apply {
                    setTextColor(theme.getColor("modules.surveys.option_color"))
                    theme.setFont("modules.surveys.option_font", this)
                }
            }
        } else if (viewType == SurveyViewModel.ItemType.SUBMIT.value) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_survey_submit, parent, false)
            return SubmitViewHolder(view).apply {
                theme.themeButton(button, null)
            }
        }

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_survey_title, parent, false)
        return TitleViewHolder(view).apply {
            title.apply {
                setTextColor(theme.getColor("modules.surveys.title_color"))
                theme.setFont("modules.surveys.title_font", this)
            }
            instructions.apply {
                setTextColor(theme.getColor("modules.surveys.instructions_color"))
                theme.setFont("modules.surveys.instructions_font", this)
            }
            theme.themeButton(button, null)
        }
    }

    override fun getItemCount(): Int {
        // Positions map one-to-one onto viewModel.items, so this list drives both creating and
        // binding rows.
        return viewModel.items.size
    }

    // An option may be given as "unselectedDrawable|selectedDrawable|text"
    private fun populateOption(vh: OptionViewHolder, option: String, selected: Boolean) {
        // For example "off|on|Yes" gives the drawable "on" when selected and the text "Yes"; "Yes"
        // alone, or a two-part string such as "off|Yes", is used whole as the text with the
        // default answer_selected or answer_unselected drawables.
        val optionArr = option.split("|")
        val res: String
        val text: String
        if (optionArr.size == 3) {
            res = if (selected) optionArr[1] else optionArr[0]
            text = optionArr[2]
        } else {
            res = if (selected) "answer_selected" else "answer_unselected"
            text = option
        }
        // getIdentifier returns 0 when no drawable has that name, and a 0 resource leaves the
        // option with no left drawable instead of throwing.
        val id = vh.radioButton.context.resources.getIdentifier(
            res,
            "drawable", vh.radioButton.context.packageName
        )
        vh.radioButton.text = Localiser.translate(text)
        vh.radioButton.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0)
    }

    /**
     * Each branch returns early if the recycled holder is not of the type the item expects, which
     * leaves that row unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = viewModel.items[position]

        when (item.type) {
            SurveyViewModel.ItemType.QUESTION -> {
                if (holder !is QuestionViewHolder) {
                    return
                }
                // A missing questionIndex binds question 0 instead of skipping the row.
                val question = viewModel.question(item.questionIndex ?: 0)

                holder.title.text = Localiser.translate(question.title)

                holder.body.apply {
                    text = Localiser.translate(question.text)
                    // The body row collapses when the translated text is empty.
                    visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
                }

                // The elvis block runs only when linkTitle is null, since apply returns the
                // non-null button; it hides the button, and the other branch sets VISIBLE again
                // because a recycled holder may have been hidden for an earlier question.
                question.linkTitle?.let {
                    holder.button.apply {
                        text = Localiser.translate(it)
                        setOnClickListener {
                            urlHandler(question.linkUrl)
                        }
                        visibility = View.VISIBLE
                    }
                } ?: {
                    holder.button.visibility = View.GONE
                }()
            }
            SurveyViewModel.ItemType.OPTION -> {
                if (holder !is OptionViewHolder) {
                    return
                }
                // An option row without both indices is not bound.
                val questionIndex = item.questionIndex ?: return
                val answerIndex = item.optionIndex ?: return
                val answer = viewModel.answer(questionIndex, answerIndex)

                // The selected state is read from the view model at bind time, so a changed answer
                // only shows once the row is bound again.
                populateOption(
                    holder, answer.text,
                    viewModel.answerSelected(questionIndex, answerIndex)
                )
                // The listener is replaced on every bind so that it captures this row's indices
                // and not those of the row the holder showed before.
                holder.radioButton.setOnClickListener {
                    answerSelected(questionIndex, answerIndex)
                }
            }
            SurveyViewModel.ItemType.TEXT -> {
                if (holder !is TextViewHolder) {
                    return
                }
                val questionIndex = item.questionIndex ?: return
                val question = viewModel.question(questionIndex)
                val text = viewModel.answerText(questionIndex)
                // When there is no maxLength, the filters are reset to empty so that a recycled
                // holder drops the previous question's limit. They are set before the text, which
                // they would otherwise cut to the previous limit.
                holder.editText.filters =
                    question.maxLength?.let {
                        listOf(InputFilter.LengthFilter(it))
                    }?.toTypedArray()
                        ?: arrayOf()
                holder.editText.apply {
                    setText(text)
                }
                // With maxLength 200 and 12 characters typed, the counter reads "12/200"; without
                // maxLength it is blank.
                val updateLength: (String) -> Unit = { currentText: String ->
                    holder.lengthText.text = question.maxLength?.let { maxLength ->
                        "${currentText.length}/$maxLength"
                    } ?: ""
                }
                // Called once with the stored answer so the counter is right before the user
                // types.
                updateLength(text)
                // Each change is written to the view model first, so the typed text outlives the
                // holder being recycled and is read back by answerText on the next bind.
                holder.editText.setOnChanged { changedText ->
                    viewModel.setAnswerText(questionIndex, changedText)
                    updateLength(changedText)
                }
            }
            SurveyViewModel.ItemType.SUBMIT -> {
                if (holder !is SubmitViewHolder) {
                    return
                }
                // A missing survey data or confirm title gives an empty button label instead of a
                // null.
                holder.button.text = Localiser.translate(viewModel.survey.data?.submitConfirmTitle ?: "")
                holder.button.setOnClickListener {
                    submit()
                }
            }
            else -> {
                if (holder !is TitleViewHolder) {
                    return
                }
                // The title text view is always hidden on this row; only the instructions and
                // optional link are shown.
                holder.title.visibility = View.GONE

                holder.instructions.text =
                    Localiser.translate(viewModel.data.instructions)

                // This label is set again inside the let below when linkTitle exists; when it is
                // null the empty label is set and the button is then hidden.
                holder.button.text = Localiser.translate(viewModel.data.linkTitle ?: "")
                viewModel.data.linkTitle?.let {
                    holder.button.apply {
                        text = Localiser.translate(it)
                        setOnClickListener {
                            urlHandler(viewModel.data.linkUrl)
                        }
                        visibility = View.VISIBLE
                    }
                } ?: {
                    holder.button.visibility = View.GONE
                }()
            }
        }
    }
}
