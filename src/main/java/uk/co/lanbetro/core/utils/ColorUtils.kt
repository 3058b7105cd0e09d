package uk.co.lanbetro.core.utils

internal class ColorUtils {
    companion object {
        fun contrastingColor(hex: String): String {
            if (hex.removePrefix("#").length >= 6) {
                val startsWithHex = hex.startsWith("#")
                val hexChar = if (startsWithHex) hex.substring(0, 1) else ""
                return try {
                    val hexString = hex.substring(hexChar.length)
                    val r = hexString.substring(0, 2).toInt(16)
                    val g = hexString.substring(2, 4).toInt(16)
                    val b = hexString.substring(4, 6).toInt(16)
                    val luma = 0.299 * r + 0.587 * g + 0.114 * b
                    // Rec. 601 luma weights: "#FFFFFF" gives 255, so black; "#FF0000" gives about
                    // 76, so white. The result always starts with "#".
                    if (luma > 186) "#000000" else "#FFFFFF"
                } catch (exception: NumberFormatException) {
                    "#000000"
                }
            }
            // Input shorter than six hex digits gets black.
            return "#000000"

        }

        fun ensureValidColor(hex: String): String {
            if (hex.removePrefix("#").length >= 6) {
                // Hex digits in either case are kept, with a "#" in front; anything else is white.
                return if (hex.matches(Regex("^#?[0-9A-Fa-f]+\$"))) "#" + hex.removePrefix("#") else "#FFFFFF"
            }
            return "#FFFFFF"
        }
    }
}
