/*
 * Keeps HTML elements in the order they were added and renders them by joining their strings with
 * no separator; add returns the body for chaining.
 */
package uk.co.lanbetro.core.modules.updater

import kotlin.collections.joinToString

internal class HtmlBody() {
    fun string(): String {
        return elements.joinToString("") {
            it.string()
        }
    }

    fun add(element: HtmlElement): HtmlBody {
        elements.add(element)
        return this
    }

    val elements = mutableListOf<HtmlElement>()
}
