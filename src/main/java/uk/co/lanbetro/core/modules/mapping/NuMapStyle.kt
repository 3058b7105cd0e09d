/*
 * Map appearances that NuMapController turns into Google map types and the offline tile overlay.
 */
package uk.co.lanbetro.core.modules.mapping

enum class NuMapStyle {
    NONE, STREETS, SATELLITE, OFFLINE_TILES
}
