/*
 * Selects place page bundles and trail bundles whose badge groups share at least one tag with
 * tagIds. Tags are compared case-insensitively using the US locale. A null context gives an empty
 * list, and a null tagIds returns every loaded bundle unfiltered.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context

import java.util.Locale

import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle

class MapFilter(
    val tagIds: List<String>?,
    val includePlaces: Boolean,
    val includeTrails: Boolean
) {

    fun matchingPlaces(context: Context?): List<PageBundle> {
        if (context == null) {
            return emptyList()
        }
        val places = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java)
        val tagIds = tagIds ?: return places

        // With tagIds ["Food"], a place whose badge groups are ["FOOD","parks"] matches. A place
        // with null badge groups never matches, and an empty tagIds list matches nothing.
        return places.filter { place ->
            (place.badgeGroups ?: emptyArray()).any { tag ->
                tagIds.map { it.lowercase(Locale.US)}.contains(tag.lowercase(Locale.US))
            }
        }
    }

    fun matchingRoutes(context: Context?): List<TrailBundle> {
        if (context == null) {
            return emptyList()
        }
        // Trails are loaded with a null second argument, whereas places use "place".
        val routes = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java)
        val tagIds = tagIds ?: return routes

        return routes.filter { route ->
            val badgeGroups = route.badgeGroups?: emptyArray()
            badgeGroups.any { tag ->
                tagIds.map { it.lowercase(Locale.US)}.contains(tag.lowercase(Locale.US))
            }
        }
    }
}
