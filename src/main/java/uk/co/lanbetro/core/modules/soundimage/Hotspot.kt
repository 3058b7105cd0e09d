package uk.co.lanbetro.core.modules.soundimage

import org.json.JSONObject

/**
 * A rectangle of the sound image, in the image's own pixels, that plays a sound when tapped.
 * sound is the zero-based index of the sound among the page's audio items, kept as written.
 */
class Hotspot(val x: Float, val y: Float, val width: Float, val height: Float, val sound: String) {

    fun contains(imageX: Float, imageY: Float): Boolean =
        imageX >= x && imageX < x + width && imageY >= y && imageY < y + height

    companion object {
        /**
         * Reads {"x", "y", "width", "height", "sound"}; null when a number or the sound is
         * missing.
         */
        fun fromJSONObject(json: JSONObject): Hotspot? {
            if (listOf("x", "y", "width", "height", "sound").any { json.isNull(it) }) {
                return null
            }
            return Hotspot(json.optDouble("x").toFloat(), json.optDouble("y").toFloat(),
                json.optDouble("width").toFloat(), json.optDouble("height").toFloat(),
                json.optString("sound"))
        }
    }
}
