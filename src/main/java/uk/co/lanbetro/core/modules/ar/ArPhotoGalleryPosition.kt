/*
 * Holds a gallery spot's coordinates, bearing and description, and turns the coordinates into an
 * Android Location with only latitude and longitude set.
 */
package uk.co.lanbetro.core.modules.ar

import android.location.Location

data class ArPhotoGalleryPosition(val latitude: Float, val longitude: Float, val bearing: Float, val description: String) {
    fun location(): Location = Location("fake").apply {
        latitude = this@ArPhotoGalleryPosition.latitude.toDouble()
        longitude = this@ArPhotoGalleryPosition.longitude.toDouble()
    }
}
