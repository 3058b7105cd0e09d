/*
 * Snapshot from AudioService.status(); elapsed and duration are whole seconds.
 */
package uk.co.lanbetro.core.audio

data class AudioServiceStatus(
    val request: AudioPlaybackRequest?,
    val elapsed: Int,
    val duration: Int,
    val queueEmpty: Boolean,
    val playing: Boolean,
) {
}
