/*
 * Untranslated trail: name, tags, summary, information, distance, time and waypoints go through
 * Translations; pin, header image, colour and KML files are copied unchanged.
 */
package uk.co.lanbetro.core.cms

class LocaleTrailBundleData(
	val id: String,
	val name: String,
	val active: Boolean,
	val tags: List<String>,
	val created: String,
	val updated: String,
	val summary: String,
	val information: String,
	val distance: String,
	val timeToComplete: String,
	val waypoints: String,
	val pin: String,
	val headerImage: String?,
	val color: String?,
	val kmlFiles: List<String>
)
