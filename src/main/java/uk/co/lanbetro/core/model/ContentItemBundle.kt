/*
 * Holds a nullable list of ContentItem values.
 */
package uk.co.lanbetro.core.model

data class ContentItemBundle(
    val contentItems: List<ContentItem>?
)
