/*
 * Reports single taps on RecyclerView rows to a listener with the row's adapter position, and can
 * also tint rows with Theme colours while they are touched. The interceptor always returns false,
 * so scrolling and the rows themselves still receive every event.
 */
package uk.co.lanbetro.core.modules

import android.content.Context
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import uk.co.lanbetro.core.theme.Theme

class RecyclerTouchListener(context: Context,
                            val listener: RecyclerItemClickListener,
                            private val alwaysShowSelectEffect: Boolean = false)
    : RecyclerView.SimpleOnItemTouchListener() {
    // Reports single taps only
    private val gestureDetector: GestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Returning true makes onTouchEvent report true on a tap-up, which is how a tap is
            // detected below.
            return true
        }
    })
    val handler = Handler()

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        // When the select effect is neither forced nor enabled in the Theme, only tap reporting
        // runs.
        if (!alwaysShowSelectEffect &&!Theme.getInstance().getBoolean("general.ui_tablerow_enable_select_effect")) {
            if (child != null && gestureDetector.onTouchEvent(e)) {
                // getChildAdapterPosition can return RecyclerView.NO_POSITION for a row whose
                // adapter position is pending.
                this.listener.onClick(child, rv.getChildAdapterPosition(child))
            }
            return false
        }

        var colorKey: String? = null
        if (child != null && gestureDetector.onTouchEvent(e)) {
            this.listener.onClick(child, rv.getChildAdapterPosition(child))
            colorKey = "general.ui_tablerow_background_color"
        } else {
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    if (child != null) {
                        // special case: if you are on the extreme top or bottom, assume it's a scroll, not a selection.
                        if (e.y < child.y + child.height * 0.02 || e.y > child.y + child.height * 0.98) {
                            colorKey = "general.ui_tablerow_background_color"
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    colorKey = "general.ui_tablerow_background_color"
                }
                MotionEvent.ACTION_OUTSIDE -> {
                    colorKey = "general.ui_tablerow_background_color"
                }
                else -> {
                    if (child != null) {
                        // A press such as ACTION_DOWN shows the selected colour, and a delayed
                        // reset restores it after 500 ms. The weak reference keeps the posted task
                        // from holding a detached row.
                        val childReference = WeakReference<View>(child)
                        handler.postDelayed({
                            val child = childReference.get()
                            if (child != null) {
                                Theme.getInstance().applyColorToView("general.ui_tablerow_background_color", child)
                            }
                        }, 500)
                        colorKey = "general.ui_tablerow_selected_color"
                    }
                }
            }
        }

        if (colorKey != null) {
            Theme.getInstance().applyColorToView(colorKey, child)
        }
        return false
    }

    interface RecyclerItemClickListener {
        fun onClick(view: View, position: Int)
    }
}
