package uk.co.lanbetro.core.modules.soundimage

import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

import org.json.JSONObject

/**
 * A theme entry "modules.soundimage.<name>": a title, the page whose last image is shown and whose
 * audio items are played, and the hotspots of that image, e.g.
 * {"title": "...", "page": "page-12", "hotspots": [{"x": 10, "y": 20, "width": 100, "height": 80, "sound": "0"}]}.
 */
class SoundImage(val title: String?, val page: String?, private val hotspots: List<Hotspot>) {

    /**
     * Maps a touch on the image view to a point in the image's own pixels, allowing for the view's
     * scale type and padding. Gives (-1, -1) when the view shows no image.
     */
    fun mapTouchToImageCoordinate(imageView: ImageView, touchX: Float, touchY: Float): Pair<Float, Float> {
        val drawable = imageView.drawable ?: return Pair(-1f, -1f)
        val inverse = Matrix()
        imageView.imageMatrix.invert(inverse)
        val point = floatArrayOf(touchX - imageView.paddingLeft, touchY - imageView.paddingTop)
        inverse.mapPoints(point)
        // The drawable may be scaled for the screen density; hotspots are in bitmap pixels.
        val bitmap = (drawable as? BitmapDrawable)?.bitmap
        if (bitmap != null && drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
            point[0] *= bitmap.width.toFloat() / drawable.intrinsicWidth
            point[1] *= bitmap.height.toFloat() / drawable.intrinsicHeight
        }
        return Pair(point[0], point[1])
    }

    /**
     * The first hotspot, in the order written, that holds the point.
     */
    fun hotspot(x: Float, y: Float): Hotspot? = hotspots.firstOrNull { it.contains(x, y) }

    companion object {
        /**
         * Null when the entry has no page.
         */
        fun fromJSONObject(json: JSONObject): SoundImage? {
            val page = if (json.isNull("page")) return null else json.optString("page")
            val title = if (json.isNull("title")) null else json.optString("title")
            val hotspots = mutableListOf<Hotspot>()
            json.optJSONArray("hotspots")?.let { array ->
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let { Hotspot.fromJSONObject(it) }?.let { hotspots.add(it) }
                }
            }
            return SoundImage(title, page, hotspots)
        }
    }
}
