/*
 * Records which bundle's audio was requested; the date defaults to creation time.
 */
package uk.co.lanbetro.core.audio

import java.util.Date

data class AudioTrigger(
    val bundleId: String,
    val date: Date = Date(),
)
