/*
 * A taxonomy category parsed by Gson, with its images grouped by key.
 */
package uk.co.lanbetro.core.wordpress

import com.google.gson.annotations.SerializedName

class WordPressCategory(
    val slug: String,
    @SerializedName("category_id") val categoryId: Int,
    val images: Map<String, List<WordPressImage>>?,
    val name: String
)
