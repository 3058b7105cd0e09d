/*
 * Holds one toolbar configuration entry: its type, label, optional icon and group, and attached
 * data.
 */
package uk.co.lanbetro.core.modules.mapping

class MapToolbarConfigOption(val type: MapToolbarConfigOptionType,
                             val label: String,
                             val iconId: Int?,
                             val group: String?,
                             val data: Any?)
