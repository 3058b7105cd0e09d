/*
 * Holds a named list of toolbar options and their on or off state keyed by option index, and
 * reports each selection through onChange.
 */
package uk.co.lanbetro.core.modules.mapping

class MapToolbarConfigurator(val name: String,
                             val options: List<MapToolbarConfigOption>,
                             val state: MutableMap<Int, Boolean> = mutableMapOf<Int, Boolean>(),
                             val onChange: (Int, MutableMap<Int, Boolean>) -> Unit) {
    fun itemSelected(index: Int) {
        val optionType = options[index].type

        if (optionType == MapToolbarConfigOptionType.CHECKBOX) {
            // Checkboxes toggle: a missing or false entry becomes true, and true becomes false;
            // other types leave the state untouched but still report.
            val wanted = !state.containsKey(index) || state[index] != true

            state[index] = wanted
        }

        onChange(index, state)
    }
}
