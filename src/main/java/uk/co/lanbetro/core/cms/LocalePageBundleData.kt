/*
 * Untranslated page: name, tags and content are keys resolved through Translations.
 */
package uk.co.lanbetro.core.cms

class LocalePageBundleData(
	val id: String,
	val name: String,
	val active: Boolean,
	val tags: List<String>,
	val created: String,
	val updated: String,
	val content: String
)
