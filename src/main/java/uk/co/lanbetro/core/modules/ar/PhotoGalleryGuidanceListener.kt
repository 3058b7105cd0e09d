package uk.co.lanbetro.core.modules.ar

interface PhotoGalleryGuidanceListener {
    fun addArFragment()
    fun stopScanning()
    fun addPhotos()

    /**
     * The step now shown, or null once guidance has finished.
     */
    fun guidanceUpdated(guidance: PhotoGalleryGuidance?)
}
