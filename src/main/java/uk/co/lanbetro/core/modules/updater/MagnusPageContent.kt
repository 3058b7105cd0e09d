/*
 * One page content block named by type, with optional text, images, key-value items, title and
 * table rows, each null when absent.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusPageContent(
        val type: String,
        val text: String? = null,
        val images: List<MagnusPageImage>? = null,
        val items: Map<String, String>? = null,
        val title:String? = null,
        val rows: List<List<String>>? = null
)
