/*
 * Builds a CSS style sheet. Each Style collects its properties through chained setters, and
 * generate joins the rules of all added Styles, one per line, in the order they were added. A
 * property set twice keeps its first position and takes the last value. With no selectors,
 * generate gives empty CSS.
 */
package uk.co.lanbetro.core

import android.graphics.Color
import java.util.Locale

/**
 * A CSS style sheet built from selectors and their properties.
 */
class HtmlStyle {
    private val selectors = mutableListOf<Style>()

    fun addSelector(style: Style) {
        selectors.add(style)
    }

    /**
     * The CSS text, wrapped in a `<style>` element when withTags is true.
     */
    fun generate(withTags: Boolean): String {
        val css = selectors.joinToString("\n") { it.toCss() }
        return if (withTags) "<style type='text/css'>\n$css\n</style>" else css
    }

    /**
     * The properties of one selector. Unset properties are left out.
     */
    class Style(private val selector: String) {
        /**
         * This map keeps its insertion order, so properties print in the order they were first
         * set.
         */
        private val properties = linkedMapOf<String, String>()

        fun setFontSize(px: Int): Style {
            properties["font-size"] = "${px}px"
            return this
        }

        fun setBackgroundColor(color: Int): Style {
            properties["background-color"] = cssColor(color)
            return this
        }

        fun setTextColor(color: Int): Style {
            properties["color"] = cssColor(color)
            return this
        }

        fun setFontFamily(family: String?): Style {
            if (!family.isNullOrEmpty()) {
                // Single quotes are stripped so that the name cannot end the quoted value early;
                // for example, Tom's becomes 'Toms'.
                properties["font-family"] = "'${family.replace("'", "")}'"
            }
            return this
        }

        internal fun toCss(): String {
            val body = properties.entries.joinToString(" ") { "${it.key}: ${it.value};" }
            return "$selector { $body }"
        }

        private fun cssColor(color: Int): String {
            // Locale.US keeps the decimal point a dot on any device. For example, 0x80FF0000 gives
            // rgba(255, 0, 0, 0.502), since 128/255 ≈ 0.502.
            return String.format(
                Locale.US, "rgba(%d, %d, %d, %.3f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f
            )
        }
    }
}
