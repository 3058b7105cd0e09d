/*
 * Outer wrapper whose single field holds the bundle data lists.
 */
package uk.co.lanbetro.core.cms

data class BundlesWrapper(
    val data: BundlesDataWrapper,
)
