package uk.co.lanbetro.core.modules.mapping

/**
 * CHECKBOX options toggle on and off (radio-like within a group); BUTTON options only report taps.
 */
enum class MapToolbarConfigOptionType {
    CHECKBOX,
    BUTTON
}
