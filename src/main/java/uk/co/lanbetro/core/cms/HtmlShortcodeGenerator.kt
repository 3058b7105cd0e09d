package uk.co.lanbetro.core.cms

import android.content.Context

/**
 * Expands the shortcodes that content may hold into page HTML:
 * - `[youtube VIDEO_ID]` (or `[youtube id="VIDEO_ID"]`): an embedded YouTube player;
 * - WordPress's `[caption …]<img …> text[/caption]`: the image with its caption below.
 * Anything else is left as is.
 */
class HtmlShortcodeGenerator(context: Context) {

    private val shortcodes = listOf(
        Shortcode(
            "\\[youtube\\s+(?:id=)?[\"']?([A-Za-z0-9_-]+)[\"']?\\s*\\]",
            "<div class='app-youtube'><iframe src='https://www.youtube.com/embed/$1' " +
                "frameborder='0' allowfullscreen></iframe></div>",
            null
        ),
        Shortcode("\\[caption[^\\]]*\\]\\s*(<img[^>]*>)\\s*([\\s\\S]*?)\\[/caption\\]", null) { groups ->
            "<div class='caption-image'>${groups[1]}<cite class='caption'>${groups[2].trim()}</cite></div>"
        }
    )

    fun expandShortcodes(html: String): String {
        var result = html
        for (shortcode in shortcodes) {
            val replacement = shortcode.replacementString
            val replacer = shortcode.replacer
            result = when {
                replacement != null -> shortcode.regex.replace(result, replacement)
                replacer != null -> shortcode.regex.replace(result) { replacer(it.groupValues) }
                else -> result
            }
        }
        return result
    }
}
