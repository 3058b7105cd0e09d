/*
 * A WordPress entry parsed by Gson. The bundle creator reads its coordinates, category ids, images
 * and HTML to build a page bundle.
 */
package uk.co.lanbetro.core.wordpress

import com.google.gson.annotations.SerializedName

@Suppress("CanBeParameter")
class WordPressEntry (
    @SerializedName("category_ids") val categoryIds: List<Int>,
    val metadata: WordPressMetadata,
    val images: List<List<WordPressImage>>?,
    val html: String?,
    val title: String,
    val slug: String,
    val modified: String,
    @SerializedName("entry_id") val entryId: Int,
    val latitude: Double?,
    val longitude: Double?
)
