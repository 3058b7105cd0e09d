package uk.co.lanbetro.core.modules.survey

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

/**
 * A text box for free-text survey answers. The change handler hears the user's edits only: text set
 * by the adapter when a row is bound (setText) is not reported, so a recycled row never stores its
 * new text under the question it showed before.
 */
class SurveyEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private var onChanged: ((String) -> Unit)? = null
    private var settingText = false

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!settingText) {
                    onChanged?.invoke(s?.toString() ?: "")
                }
            }
        })
    }

    /**
     * Replaces the handler set before.
     */
    fun setOnChanged(onChanged: (String) -> Unit) {
        this.onChanged = onChanged
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        settingText = true
        try {
            super.setText(text, type)
        } finally {
            settingText = false
        }
    }
}
