package uk.co.lanbetro.core.modules.trails

/**
 * The outline DiamondView fills.
 */
enum class DiamondViewShape {
    DIAMOND,
    PENTAGON
}
