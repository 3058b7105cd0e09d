/*
 * Custom view that fills a diamond or a pentagon in one colour, inset from the canvas edges by a
 * padding given in dp. Setting the colour rebuilds the fill paint that draw uses, while shape and
 * padding are read afresh on each draw.
 */
package uk.co.lanbetro.core.modules.trails

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import uk.co.lanbetro.core.theme.Theme

class DiamondView : View {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * A shape not handled in draw leaves the path empty, so nothing is filled.
     */
    var shape: DiamondViewShape = DiamondViewShape.DIAMOND

    /**
     * Given in dp and truncated to an integer before conversion, so 2.7 behaves as 2.
     */
    var padding = 0f

    var diamondColor: Int = Color.WHITE
        set(color) {
            field = color
            // A new paint is built on every colour change, and draw always uses whatever fillPaint
            // currently holds.
            fillPaint = createFillPaint()
        }

    /**
     * Declared after diamondColor so that, with Kotlin's top-down initialisation, the first paint
     * reads the already-set white colour.
     */
    private var fillPaint = createFillPaint()

    private fun createFillPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = diamondColor
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        canvas?.let { canvas ->
            val path = Path()

            val thePadding = Theme.getInstance().dpToPixels(context, padding.toInt()).toFloat()
            // Example: a 100 by 80 canvas with 10 px of padding gives an 80 by 60 drawing area
            // whose corner is at 10,10.
            val width = canvas.width.toFloat() - 2 * thePadding
            val height = canvas.height.toFloat() - 2 * thePadding

            when (shape) {
                DiamondViewShape.DIAMOND -> {
                    // Vertices are the midpoints of the padded box's edges; in the example the
                    // path runs 50,10 then 90,40 then 50,70 then 10,40 and back.
                    path.moveTo(thePadding + width / 2.0f, thePadding)
                    path.lineTo(thePadding + width, thePadding + height / 2.0f)
                    path.lineTo(thePadding + width / 2.0f, thePadding + height)
                    path.lineTo(thePadding, thePadding + height / 2.0f)
                    path.lineTo(thePadding + width / 2.0f, thePadding)
                }
                DiamondViewShape.PENTAGON -> {
                    path.moveTo(thePadding + width / 2.0f, thePadding)
                    // Side vertices sit at 40 percent of the height and the base corners at 20 and
                    // 80 percent of the width; in the example that is 90,34 then 74,70 then 26,70
                    // then 10,34.
                    path.lineTo(thePadding + width, thePadding + height * 0.4f)
                    path.lineTo(thePadding + width * 0.8f, thePadding + height)
                    path.lineTo(thePadding + width * 0.2f, thePadding + height)
                    path.lineTo(thePadding, thePadding + height * 0.4f)
                    path.lineTo(thePadding + width / 2.0f, thePadding)
                }
                else -> {}
            }

            canvas.drawPath(path, fillPaint)
        }
    }
}
