package uk.co.lanbetro.core.cms

import android.content.Context
import uk.co.lanbetro.core.localisation.Localiser

/**
 * Expands the shortcodes that content may hold into page HTML:
 * - `[youtube VIDEO_ID]` (or `[youtube id="VIDEO_ID"]`): an embedded YouTube player;
 * - `[collapse reveal="Show more" hide="Show less"]…[/collapse]`: a section folded under a
 *   header (the `.collapsible` markup the page style sheet colours);
 * - WordPress's `[caption …]<img …> text[/caption]`: the image with its caption below.
 * Header texts may be string identifiers or `{$Identifier$}` values. Anything else is left as is.
 */
class HtmlShortcodeGenerator(private val context: Context) {

    private val shortcodes = listOf(
        Shortcode(
            "\\[youtube\\s+(?:id=)?[\"']?([A-Za-z0-9_-]+)[\"']?\\s*\\]",
            "<div class='app-video youtube'><iframe src='https://www.youtube.com/embed/$1' " +
                "frameborder='0' allowfullscreen></iframe></div>",
            null
        ),
        Shortcode(
            "\\[collapse\\s+reveal=\"([^\"]*)\"\\s+hide=\"([^\"]*)\"\\s*\\]([\\s\\S]*?)\\[/collapse\\]",
            null
        ) { groups ->
            val reveal = Localiser.translate(groups[1])
            val hide = Localiser.translate(groups[2])
            "<div class='collapsible'>" +
                "<div class='collapsible-header' data-reveal='${attribute(reveal)}' data-hide='${attribute(hide)}'>$reveal</div>" +
                "<div class='content'>${groups[3]}</div>" +
                "</div>"
        },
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

    private fun attribute(text: String) = text.replace("'", "&#39;")
}
