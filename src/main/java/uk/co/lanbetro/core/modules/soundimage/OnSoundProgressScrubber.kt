package uk.co.lanbetro.core.modules.soundimage

/**
 * Told where the user moved the scrubber, as a fraction of the track from 0 to 1.
 */
interface OnSoundProgressScrubber {
    fun scrubPositionUpdate(position: Float)
}
