/*
 * A WebView that passes every scroll position change on to an optional listener, after the base
 * WebView has handled it.
 */
package uk.co.lanbetro.core.modules.naturefriends

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class ObservableWebView : WebView {

    /**
     * While null, scroll changes are handled only by the base WebView.
     */
    var onScrollChangeCallback: OnWebScrollChangeListener? = null

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    override fun onScrollChanged(
        currentHorizontalScroll: Int, currentVerticalScroll: Int,
        oldHorizontalScroll: Int, oldVerticalScroll: Int
    ) {
        // The base class runs first, so the view's scroll state is updated before the listener
        // sees it.
        super.onScrollChanged(currentHorizontalScroll, currentVerticalScroll, oldHorizontalScroll, oldVerticalScroll)
        if (onScrollChangeCallback != null) {
            onScrollChangeCallback!!.onScrollChanged(
                currentHorizontalScroll,
                currentVerticalScroll,
                oldHorizontalScroll,
                oldVerticalScroll
            )
        }
    }

    /**
     * Receives the new and previous horizontal and vertical scroll offsets, in the same order as
     * onScrollChanged.
     */
    interface OnWebScrollChangeListener {
        fun onScrollChanged(
            currentHorizontalScroll: Int, currentVerticalScroll: Int,
            oldHorizontalScroll: Int, oldVerticalScroll: Int
        )
    }
}
