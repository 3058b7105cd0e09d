/*
 * Lists the orders trails can be sorted in, by name, distance or time.
 */
package uk.co.lanbetro.core.modules.destinatorselector

enum class TrailSort {
    ALPHABETICAL,
    LONGEST_TO_SHORTEST,
    SHORTEST_TO_LONGEST,
    TIME_LONG_TO_SHORT,
    TIME_SHORT_TO_LONG
}
