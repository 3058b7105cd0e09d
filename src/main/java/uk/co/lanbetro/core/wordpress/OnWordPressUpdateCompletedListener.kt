/*
 * Declares one callback method, which receives a single Boolean named changed.
 */
package uk.co.lanbetro.core.wordpress

interface OnWordPressUpdateCompletedListener {
    fun onWordPressUpdateCompleted(changed: Boolean)
}
