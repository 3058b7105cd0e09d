package uk.co.lanbetro.core.modules.updater

/**
 * An image of a page's "images" content item; the caption is optional.
 */
class MagnusPageImage(
        val url: String,
        val caption: String? = null
)
