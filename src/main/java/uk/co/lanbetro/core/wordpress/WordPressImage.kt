/*
 * Describes one size of an entry's image as Gson reads it, with named size constants and a
 * file-extension helper.
 */
package uk.co.lanbetro.core.wordpress

import com.google.gson.annotations.SerializedName

class WordPressImage(
    @SerializedName("file_size") val fileSize: Int,
    val height: Int,
    val width: Int,
    val url: String,
    @SerializedName("size_name") val sizeName: String,
    @SerializedName("alt_text") val altText: String
) {

    companion object {
        const val sizeNameFull = "full"
        const val sizeNameMedium = "medium"
        const val sizeNameThumbnail = "thumbnail"
    }

    /**
     * Drops any query string, then takes the text after the last dot, so "a/photo.png?ver=2" gives
     * "png".
     */
    fun fileExtension(): String = url.split("?").firstOrNull()?.split(".")?.lastOrNull() ?: "jpg"
}
