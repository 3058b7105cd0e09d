package uk.co.lanbetro.core.helpers

/**
 * Text helpers for content from WordPress.
 */
object StringUtils {
    private val unicodeEscape = Regex("\\\\u([0-9a-fA-F]{4})")
    private val decimalEntity = Regex("&#([0-9]+);")
    private val hexEntity = Regex("&#[xX]([0-9a-fA-F]+);")
    private val namedEntities = mapOf(
        "&amp;" to "&", "&quot;" to "\"", "&apos;" to "'", "&lt;" to "<", "&gt;" to ">", "&nbsp;" to "\u00A0"
    )

    /**
     * Turns `\uXXXX` escapes and HTML character references (such as `&#8217;`, `&#x2019;` and
     * `&amp;`) into the characters they stand for.
     */
    fun parseUnicode(text: String): String {
        var result = unicodeEscape.replace(text) { it.groupValues[1].toInt(16).toChar().toString() }
        result = hexEntity.replace(result) { String(Character.toChars(it.groupValues[1].toInt(16))) }
        result = decimalEntity.replace(result) { String(Character.toChars(it.groupValues[1].toInt())) }
        for ((entity, character) in namedEntities) {
            result = result.replace(entity, character)
        }
        return result
    }
}
