package uk.co.lanbetro.core.utils

internal class ColorUtils {
    companion object {
        fun contrastingColor(hex: String): String {
            if (hex.isNotEmpty() && hex.length >= 6) {
                val startsWithHex = hex.startsWith("#")
                val hexChar = if (startsWithHex) hex.substring(0, 1) else ""
                return try {
                    val hexString = hex.substring(hexChar.length)
                    val r = hexString.substring(0, 2).toInt(16)
                    val g = hexString.substring(2, 4).toInt(16)
                    val b = hexString.substring(4, 6).toInt(16)
                    val luma = 0.299 * r + 0.587 * g + 0.114 * b
                    // Rec. 601 luma weights: "#FFFFFF" gives 255, so black; "#FF0000" gives about
                    // 76, so white. Any "#" prefix is kept.
                    if (luma > 186) hexChar + "000000" else hexChar + "FFFFFF"
                } catch (exception: NumberFormatException) {
                    hexChar + "000000"
                }
            }
            // Input shorter than six characters gets black without a "#".
            return "000000"

        }

        fun ensureValidColor(hex: String): String {
            val startWithHex = hex.startsWith("#")
            val hexChar = if (startWithHex) hex.substring(0, 1) else ""
            if (hex.isNotEmpty() && hex.length >= 6) {
                // Only uppercase hex digits match, so lowercase input falls back to white.
                return if (hex.matches(Regex("^[#0-9A-F]+\$"))) hex else hexChar + "FFFFFF"
            }
            return hexChar + "FFFFFF"
        }
    }
}
