package uk.co.lanbetro.core.modules.places

/**
 * One entry of the place menu: a localisation identifier for its title and what it does.
 */
class PlaceMenuItem(val titleIdentifier: String, val onSelected: () -> Unit)
