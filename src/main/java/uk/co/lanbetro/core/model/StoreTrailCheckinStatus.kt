package uk.co.lanbetro.core.model

/**
 * The result of storing a trail check-in.
 */
enum class StoreTrailCheckinStatus {
    CHECKED_IN, TRAIL_COMPLETE
}
