/*
 * Turns a bundle feed that holds translation keys, plus a translations document, into localised
 * place, page and trail bundles. getLocalisedData sanitises both JSON strings, parses the bundles
 * with Gson and wraps the translations in a Translations lookup. It then runs each list through
 * its own localising method, which swaps keys for translated text and drops entries that cannot be
 * localised. Any failure along the way is printed and gives null rather than a partial result.
 */
package uk.co.lanbetro.core.cms

import com.google.gson.Gson
import org.json.JSONException

class LocalisationTransformer {
    /**
     * The tag bundles parsed from the input are not passed into the result; only lastModified,
     * places, pages and trails are.
     */
    fun getLocalisedData(localisationJson: String, translationsJson: String): BundlesWrapper? {
        val gson = Gson()
        try {
            val bundles =
                gson.fromJson(NewApiBundleCreator.sanitisedData(localisationJson), LocaleBundlesWrapper::class.java)
            val translations = Translations(NewApiBundleCreator.sanitisedData(translationsJson))

            // Localise the places, pages and trails
            val places = localisedPlaces(bundles.data.places, translations)
            val pages = localisedPages(bundles.data.pages, translations)
            val trails = localisedTrails(bundles.data.trails, translations)
            return BundlesWrapper(
                data = BundlesDataWrapper(
                    lastModified = bundles.data.lastModified,
                    places = places,
                    pages = pages,
                    trails = trails
                )
            )
        } catch (e: Exception) {
            // Catches every Exception, including Gson parse errors and the JSONException the
            // helpers declare, and prints it without a trailing newline.
            print("Error parsing JSON: $e")
        }

        return null
    }

    @Throws(JSONException::class)
    private fun localisedPlaces(
        places: List<LocalePlaceBundleData>,
        translations: Translations
    ): List<PlaceBundleData> {
        val localisedPlaces = ArrayList<PlaceBundleData>()

        // A place is skipped entirely when its name has no translation or its content cannot be
        // resolved, so the output can be shorter than the input.
        for (place in places) {
            val name = translations.getString(place.name) ?: continue
            val content = translations.getContentItems(place.content)

            if (content == null)
                continue

            // Filter out nil results
            val localisedTags = place.tags.mapNotNull { translations.getString(it) }

            // Tags ["a", "b"] with only "a" translated end up as a single tag here; id, dates,
            // radius, location and pin are copied untouched.
            val localisedPlace = PlaceBundleData(
                id = place.id,
                name = name,
                active = place.active,
                tags = localisedTags,
                created = place.created,
                updated = place.updated,
                triggerRadius = place.triggerRadius,
                location = place.location,
                pin = place.pin,
                content = content
            )

            localisedPlaces.add(localisedPlace)
        }

        return localisedPlaces
    }

    @Throws(JSONException::class)
    private fun localisedPages(
        pages: List<LocalePageBundleData>,
        translations: Translations
    ): List<PageBundleData> {
        val localisedPages = ArrayList<PageBundleData>()

        for (page in pages) {
            // Pages follow the same skip rules as places, and the translated name is stored as the
            // page's name.
            val title = translations.getString(page.name) ?: continue
            val content = translations.getContentItems(page.content)

            if (content == null)
                continue

            // Filter out nil results
            val localisedTags = page.tags.mapNotNull { translations.getString(it) }

            val localisedPage = PageBundleData(
                id = page.id,
                name = title,
                active = page.active,
                tags = localisedTags,
                created = page.created,
                updated = page.updated,
                content = content
            )

            localisedPages.add(localisedPage)
        }

        return localisedPages
    }

    @Throws(JSONException::class)
    private fun localisedTrails(trails: List<LocaleTrailBundleData>, translations: Translations): List<TrailBundleData> {
        val localisedTrails = ArrayList<TrailBundleData>()

        for (trail in trails) {
            // Unlike places and pages, a trail is dropped only for a missing name. The waypoints
            // result is used as returned, and an untranslated summary, information, distance or
            // time becomes an empty string.
            val title = translations.getString(trail.name) ?: continue
            val waypoints = translations.trailWaypoints(trail.waypoints)

            // Filter out nil results
            val localizedTags = trail.tags.mapNotNull { translations.getString(it) }

            // Build the trail with localised data
            val localisedTrail =
                TrailBundleData(
                    id = trail.id,
                    name = title,
                    active = trail.active,
                    tags = localizedTags,
                    created = trail.created,
                    updated = trail.updated,
                    summary = translations.getString(trail.summary) ?: "",
                    information = translations.getString(trail.information) ?: "",
                    distance = translations.getString(trail.distance) ?: "",
                    timeToComplete = translations.getString(trail.timeToComplete) ?: "",
                    waypoints = waypoints,
                    pin = trail.pin,
                    headerImage = trail.headerImage,
                    color = trail.color,
                    kmlFiles = trail.kmlFiles
                )

            // Add the localized trail to the list
            localisedTrails.add(localisedTrail)
        }

        // The result keeps the input order, minus any skipped trails.
        return localisedTrails
    }
}
