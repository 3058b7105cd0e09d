package uk.co.lanbetro.core.modules.explore

/**
 * One choice in the map type dialog: a localisation identifier for its title and the layers it
 * shows.
 */
class MapLayerDescriptor(val title: String, val layers: List<MapLayer>)
