package uk.co.lanbetro.core.modules.updater

/**
 * Marks the feed's date fields, read and written by MagnusUpdater's "yyyy-MM-dd HH:mm:ss" field
 * converter.
 */
@Target(AnnotationTarget.FIELD)
annotation class KlaxonDate
