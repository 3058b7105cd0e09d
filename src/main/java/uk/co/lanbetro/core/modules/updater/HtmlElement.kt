/*
 * Holds one HTML element as tag, content and raw attribute text, offers factories for paragraphs,
 * untagged raw text and links, and renders the element as markup for HtmlBody.
 */
package uk.co.lanbetro.core.modules.updater

import java.net.URL

internal class HtmlElement(tag: String, content: String, attributes: String) {
    companion object {
        fun p(text: String): HtmlElement {
            return HtmlElement("p", text, "")
        }

        fun raw(text: String): HtmlElement {
            return HtmlElement("", text, "")
        }
        fun link(url: URL, title: String):HtmlElement {
            return HtmlElement("a", title, "href='$url'")
        }
    }

    // An empty tag renders the content without any wrapping element
    fun string(): String {
        // For a tagged element the markup is built by plain interpolation, so p("Hi") gives "<p
        // >Hi</p>", with a space after the tag even when the attributes are empty.
        return if(tag == "")
            content
        else
            "<${tag} ${attributes}>${content}</${tag}>"
    }

    val tag: String;
    val content: String;
    val attributes: String;

    init {
        this.tag = tag
        this.content = content
        this.attributes = attributes
    }
}
