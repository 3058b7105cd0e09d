/*
 * Untranslated place: name, tags and content are translation keys; location, radius and pin are
 * copied as they are.
 */
package uk.co.lanbetro.core.cms

class LocalePlaceBundleData(
	val id: String,
	val name: String,
	val active: Boolean,
	val tags: List<String>,
	val created: String,
	val updated: String,
	val triggerRadius: Int,
	val location: BundleLocation,
	val pin: String,
	val content: String
)
