/*
 * Groups a list of entries with a list of categories in one value.
 */
package uk.co.lanbetro.core.wordpress

class WordPressTaxonomy(val entries: List<WordPressEntry>, val categories: List<WordPressCategory>)
