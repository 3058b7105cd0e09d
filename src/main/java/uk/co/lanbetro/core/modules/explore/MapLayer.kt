/*
 * The map layers that a MapLayerDescriptor choice can show.
 */
package uk.co.lanbetro.core.modules.explore

enum class MapLayer {
    NORMAL,
    SATELLITE
}
