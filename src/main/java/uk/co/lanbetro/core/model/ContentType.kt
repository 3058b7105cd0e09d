package uk.co.lanbetro.core.model

/**
 * The kind of a page's content item, stored by constant name in its contentItems.
 */
enum class ContentType {
    HTML, IMAGE, AUDIO, VIDEO, FILTER
}
