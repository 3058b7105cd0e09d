package uk.co.lanbetro.core

import java.util.Date

/**
 * A class to store a record of an image used in a Bundle
 *
 */
class DatabaseBundleImage(
        associatedId: String,
        type: String,
        url: String,
        size: String,
        relativePath: String,
        fileSize: Int?,
        downloaded: Date?
) {
    /**
     * The id of the thing which references the image (Bundle or Content)
     */
    val associatedId: String

    /**
     * Type of record. Either Content image or Bundle (received from the server)
     */
    val type: String

    /**
     * Full URL to the image
     */

    val url: String

    /**
     * Size of the image (small, medium, large)
     */
    val size: String

    /**
     * Relative path of where the image has been stored on the device.
     */
    val relativePath: String

    /**
     * File size of the stored image.
     */
    val fileSize: Int?

    /**
     * Date the image was downloaded.
     */
    val downloaded: Date?

    init {
        // Values are stored exactly as given, with no check that size or type is one of the listed
        // kinds. Only fileSize and downloaded may be null.
        this.associatedId = associatedId
        this.type = type
        this.url = url
        this.size = size
        this.relativePath = relativePath
        this.fileSize = fileSize
        this.downloaded = downloaded
    }
}
