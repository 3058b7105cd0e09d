/*
 * Draws a map marker from one of three sources, checked in order: a bitmap scaled to the bounds, a
 * drawable from a resource, or a filled circle in the theme's primary colour. It then overlays
 * centred text. The intrinsic size comes from the same source and also sets the text size, so a
 * larger image gets larger text. Alpha and colour filter are passed on to the paints and to the
 * resource drawable.
 */
package uk.co.lanbetro.core.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import uk.co.lanbetro.core.theme.Theme

/**
 * A map pin: the pin image with a short text (a waypoint number) drawn centred on its head, the
 * upper part of the pin. Without an image (resource 0) the pin is a plain circle in the theme's
 * primary colour. A font colour of 0 gives white text.
 */
class MapPinDrawable private constructor(
    context: Context,
    private val bitmap: Bitmap?,
    private val image: Drawable?,
    private val text: String,
    boldText: Boolean,
    @ColorInt fontColor: Int
) : Drawable() {

    constructor(context: Context, bitmap: Bitmap, text: String, boldText: Boolean, @ColorInt fontColor: Int) :
        this(context, bitmap, null, text, boldText, fontColor)

    constructor(context: Context, @DrawableRes resourceId: Int, text: String, boldText: Boolean, @ColorInt fontColor: Int) :
        this(context, null, if (resourceId != 0) ContextCompat.getDrawable(context, resourceId) else null, text, boldText, fontColor)

    private val density = context.resources.displayMetrics.density
    private val circleColor = Theme.getInstance().getColor("colors.primary")
    /**
     * The bitmap's size comes first, then the drawable's intrinsic size when it is positive, else
     * 24 dp; at density 2.0 the plain pin is 48 px square.
     */
    private val width: Int = bitmap?.width ?: image?.intrinsicWidth?.takeIf { it > 0 } ?: (PLAIN_PIN_DP * density).toInt()
    private val height: Int = bitmap?.height ?: image?.intrinsicHeight?.takeIf { it > 0 } ?: (PLAIN_PIN_DP * density).toInt()

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (fontColor != 0) fontColor else Color.WHITE
        textAlign = Paint.Align.CENTER
        // Text is 40% of the pin width, so a 48 px pin gets 19.2 px text.
        textSize = width * 0.4f
        typeface = if (boldText) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun getIntrinsicWidth(): Int = width

    override fun getIntrinsicHeight(): Int = height

    override fun draw(canvas: Canvas) {
        val area = bounds
        when {
            bitmap != null -> canvas.drawBitmap(bitmap, null, area, imagePaint)
            image != null -> {
                image.bounds = area
                image.draw(canvas)
            }
            else -> {
                imagePaint.color = circleColor
                canvas.drawCircle(area.exactCenterX(), area.exactCenterY(), area.width() / 2f, imagePaint)
            }
        }
        if (text.isNotEmpty()) {
            // The head of a pin is its upper part; a plain circle has its text in the middle.
            val headCentreY = if (bitmap == null && image == null) area.exactCenterY() else area.top + area.height() * 0.4f
            // Ascent is negative and descent positive, so subtracting their half-sum centres the
            // glyphs on headCentreY; with ascent -15 and descent 4 the baseline sits 5.5 px below
            // it.
            val baseline = headCentreY - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(text, area.exactCenterX(), baseline, textPaint)
        }
    }

    override fun setAlpha(alpha: Int) {
        imagePaint.alpha = alpha
        textPaint.alpha = alpha
        // The resource drawable has its own alpha, so it is set there as well as on the two
        // paints.
        image?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        imagePaint.colorFilter = colorFilter
        image?.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        private const val PLAIN_PIN_DP = 24
    }
}
