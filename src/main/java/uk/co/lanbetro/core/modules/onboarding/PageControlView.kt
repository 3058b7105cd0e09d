/*
 * Draws a row of square page indicators over a horizontal line, filling the square at currentPage
 * with the stroke colour and the others with the fill colour. Sizes are theme dp values converted
 * to pixels, and onMeasure and onDraw share the same width formula. Setting currentPage redraws
 * the view, while changing a colour only updates the paints.
 */
package uk.co.lanbetro.core.modules.onboarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import uk.co.lanbetro.core.theme.Theme

class PageControlView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val linePaint = Paint()
    private val rectStrokePaint = Paint()
    private val rectFillPaint = Paint()
    private val rectSelectedFillPaint = Paint()
    private val theme = Theme.getInstance()

    /**
     * Sets both the measured width and how many squares are drawn.
     */
    var numberOfPages = 4
    var indicatorSize = theme.dpToPixels(context, 14.toDouble())
    var spacingSize = theme.dpToPixels(context, 12.toDouble())
    var rectLineWidth = theme.dpToPixels(context, 2.toDouble())
    var dividerLineWidth = theme.dpToPixels(context, 2.toDouble())
    var cornerRadius = theme.dpToPixels(context, 2.toDouble())

    /**
     * Any value outside 0 until numberOfPages leaves every square unselected.
     */
    var currentPage: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * One colour is shared by the divider line, the square outlines and the selected fill.
     */
    var strokeColor = Color.parseColor("#78A4AD")
        set(value) {
            field = value
            linePaint.color = value
            rectStrokePaint.color = value
            rectSelectedFillPaint.color = value
        }

    var fillColor = Color.WHITE
        set(value) {
            field = value
            rectFillPaint.color = value
        }

    init {
        // The init block runs after the size and colour properties above, so their values are
        // already set here.
        linePaint.style = Paint.Style.STROKE
        linePaint.color = strokeColor
        linePaint.strokeWidth = dividerLineWidth

        rectStrokePaint.style = Paint.Style.STROKE
        rectStrokePaint.color = strokeColor
        rectStrokePaint.strokeWidth = rectLineWidth

        rectFillPaint.style = Paint.Style.FILL
        rectFillPaint.color = fillColor

        rectSelectedFillPaint.style = Paint.Style.FILL
        rectSelectedFillPaint.color = strokeColor
    }

    override fun onDraw(canvas: Canvas?) {

        if (canvas == null) {
            return
        }
        // The line sits halfway down a square; with a 2 px divider and 14 px squares, 1 + 7 gives
        // y = 8.
        val height = dividerLineWidth / 2.0f + indicatorSize / 2.0f
        // The line is drawn first so that the squares cover it.
        canvas.drawLine(0.0f, height, this.width().toFloat(), height, linePaint)

        (0 until numberOfPages).forEach { i ->
            val left = i * (indicatorSize + spacingSize) + rectLineWidth / 2.0f
            val paint = if (i == currentPage) {
                rectSelectedFillPaint
            } else {
                rectFillPaint
            }
            // The float overload of drawRoundRect needs API 21, so older devices get square
            // corners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(
                    left,
                    rectLineWidth / 2.0f,
                    left + indicatorSize,
                    indicatorSize + rectLineWidth / 2.0f,
                    cornerRadius, cornerRadius, paint
                )
                // The outline is drawn after the fill so it stays visible on top.
                canvas.drawRoundRect(
                    left,
                    rectLineWidth / 2.0f,
                    left + indicatorSize,
                    indicatorSize + rectLineWidth / 2.0f,
                    cornerRadius, cornerRadius, rectStrokePaint
                )
            } else {
                canvas.drawRect(
                    left,
                    rectLineWidth / 2.0f,
                    left + indicatorSize,
                    indicatorSize + rectLineWidth / 2.0f,
                    paint
                )
                canvas.drawRect(
                    left,
                    rectLineWidth / 2.0f,
                    left + indicatorSize,
                    indicatorSize + rectLineWidth / 2.0f,
                    rectStrokePaint
                )
            }
        }
    }

    private fun width(): Float {
        return this.numberOfPages * this.indicatorSize + (this.numberOfPages - 1) * this.spacingSize + this.rectLineWidth
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the measure specs; the height is one square plus its outline, for example 14 + 2
        // = 16.
        this.setMeasuredDimension(this.width().toInt(), (this.indicatorSize + this.rectLineWidth).toInt())
    }
}
