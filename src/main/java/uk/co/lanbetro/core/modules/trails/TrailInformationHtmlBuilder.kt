/*
 * Turns newline-separated text into HTML by wrapping plain lines in paragraph tags.
 */
package uk.co.lanbetro.core.modules.trails

class TrailInformationHtmlBuilder(private val body: String) {
    /**
     * Empty lines are dropped and lines starting with < pass unchanged, so "a\n\n<h2>b</h2>"
     * becomes "<p>a</p>\n<h2>b</h2>".
     */
    fun build(): String = body.split("\n").mapNotNull { paragraph ->
        when {
            paragraph == "" -> null
            paragraph.startsWith("<") -> paragraph
            else -> "<p>$paragraph</p>"
        }
    }.joinToString("\n")
}
