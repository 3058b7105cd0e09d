package uk.co.lanbetro.core.model

/**
 * One item of a treasure hunt. Items with a beacon are unlocked when it is in range.
 */
class TreasureHuntItem(
    val itemId: String,
    val itemName: String,
    val imageName: String,
    val url: String,
    val beacon: String?
)
