/*
 * Map layer styles a MapConfiguration can offer, mapped from theme names.
 */
package uk.co.lanbetro.core.modules.mapping

enum class MapLayerStyle {
    STREET,
    SATELLITE,
    OFFLINE
}
