package uk.co.lanbetro.core.modules.richcontent

/**
 * Implemented by the screen that shows rich content, for the links inside the page that need it.
 */
interface RichContentControllerListener {
    fun isResourceAvailable(url: String): Boolean
    fun resourceUnavailable(kind: String)
    fun loadPageBundleId(bundleId: String)
    fun updateForWebContent(flag: Boolean)
}
