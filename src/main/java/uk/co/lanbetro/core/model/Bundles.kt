package uk.co.lanbetro.core.model

import android.content.Context

/**
 * Places and trails looked up by their tags (badge groups).
 */
class Bundles(private val context: Context) {

    fun places(tags: List<String>): List<PageBundle> =
        allPlaces().filter { hasAnyTag(it.badgeGroups, tags) }

    fun trails(tags: List<String>): List<TrailBundle> =
        allTrails().filter { hasAnyTag(it.badgeGroups, tags) }

    /**
     * Every tag used by a place or a trail, once each, places first.
     */
    fun tags(): List<String> =
        (allPlaces().flatMap { it.badgeGroups?.toList() ?: emptyList() } +
            allTrails().flatMap { it.badgeGroups?.toList() ?: emptyList() }).distinct()

    private fun allPlaces() =
        LanbeTroBundleManager.getBundles(context, PageBundle.CONTAINER, PageBundle.TYPE_PLACE, PageBundle::class.java)

    private fun allTrails() =
        LanbeTroBundleManager.getBundles(context, TrailBundle.CONTAINER, null, TrailBundle::class.java)

    private fun hasAnyTag(groups: Array<String>?, tags: List<String>) = groups?.any { it in tags } == true
}
