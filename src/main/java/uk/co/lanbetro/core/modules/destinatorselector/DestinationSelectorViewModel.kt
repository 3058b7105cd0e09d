/*
 * Builds, once at construction, the list of destinations shown by the destination selector. The
 * init block loads badge groups, trail bundles and place page bundles through
 * LanbeTroBundleManager, then turns each badge group into a Destination or drops it. A group is
 * kept only if at least one trail is tagged with its id, a place carries both its id and the
 * info-place tag, and that place has a title. The place supplies the title and coordinates. The
 * trails supply their ids, the primary trail and the coming-soon flag, and Theme supplies the
 * colour.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Context
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.classes.BadgeGroup
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

class DestinationSelectorViewModel constructor( context: Context ) {

    /**
     * Fixed when the view model is created, so reflecting changed bundles needs a new instance.
     */
    val destinations: List<Destination>

    private fun constructDestination(context: Context, badgeGroup: BadgeGroup, trails: List<TrailBundle>, places: List<PageBundle>): Destination? {

        // A badge group with a null id yields no destination. Trail tags are lower-cased before
        // they are compared with the id, so a trail tagged "Coast" matches the id "coast".
        badgeGroup.id?.let { id ->
            val allTrailsForDestination = trails.filter { trail -> trail.badgeGroups.map { it.lowercase() }.contains(id) }

            //don't show any destinations which have no trails
            if (allTrailsForDestination.isEmpty())
                return null

            //display the first trail in the list, unless one/more is marked explicitly as the primary trail
            val primaryTrail = if (allTrailsForDestination.size == 1) allTrailsForDestination[0] else allTrailsForDestination.firstOrNull() { it.badgeGroups.contains(primaryTrailTag) } ?: allTrailsForDestination[0]

            //don't show anything, even if it has an associated trail, if we don't have a dedicated place for its info
            val trailInfoPlace =  places.firstOrNull() { it.badgeGroups.map { it.lowercase() }.contains(id) && it.badgeGroups.contains(trailInfoPlaceTag) } ?: return null

            trailInfoPlace.title?.let { title ->
                val filename = "pin_destination_"+ badgeGroup.id
                // getIdentifier returns 0 when no drawable has that name. For example, id "coast"
                // looks up pin_destination_coast, and a 0 result becomes null so the default pin
                // is used.
                var pinDrawable: Int? = context.resources.getIdentifier(filename, "drawable", context.packageName).let {
                    if (it == 0) null else it
                }

                if (pinDrawable == null)
                    pinDrawable = R.drawable.map_pin_default

                //check for a destination specific primary color, otherwise get the module default color
                val destinationColor = "modules.destinations."+id.replace(" ","")+"_primary_color"
                // Spaces are stripped from the id to build the key. For example, id "north coast"
                // checks modules.destinations.northcoast_primary_color before falling back to the
                // module colour.
                val color = if (Theme.getInstance().has(destinationColor)) {
                    Theme.getInstance().getColor(destinationColor)
                } else {
                    Theme.getInstance().getColor("modules.destinations.primary_color")
                }

                // The coming-soon flag comes only from the primary trail's tags, not from the
                // destination's other trails.
                return Destination(title, trailInfoPlace.bundleId, color, trailInfoPlace.latitude, trailInfoPlace.longitude, allTrailsForDestination.map{  it.bundleId }, primaryTrail.bundleId, pinDrawable, primaryTrail.badgeGroups.contains(comingSoonTag))
            }
        }

        return null
    }

    private fun constructDestinations(context: Context): List<Destination> {
        // If there are no badge groups, the result is an empty list and trails and places are
        // never loaded.
        val destinationBundles = LanbeTroBundleManager.getSingletonBundle(context,"BadgeGroups", BadgesBundle::class.java).badgeGroups ?: return listOf()
        val trails = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java)
        val places = LanbeTroBundleManager.getBundles(context, "PageBundles","place", PageBundle::class.java)

        // Destinations keep the badge groups' order, and groups that return null are dropped.
        return destinationBundles.mapNotNull { constructDestination(context, it, trails, places) }
    }

    init {
        destinations = constructDestinations(context)
    }

    /**
     * primaryTrailTag, trailInfoPlaceTag and comingSoonTag are matched against the raw,
     * case-sensitive tags, unlike the id, which is compared with lower-cased tags.
     */
    companion object {
        const val comingSoonTag = "comingsoon"
        const val primaryTrailTag = "PrimaryTrail"
        const val trailInfoPlaceTag = "DestinationInfoPlace"
    }
}
