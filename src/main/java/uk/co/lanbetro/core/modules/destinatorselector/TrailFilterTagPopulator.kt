/*
 * Turns a trail's filter tags into a row of themed icons. filterTags selects the trail's
 * "_filter_" badge groups that have a matching drawable. populate then replaces a LinearLayout's
 * children with one ImageView per tag, each sized in dp, tinted by the theme and given an
 * accessibility description.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

class TrailFilterTagPopulator {

    private val theme = Theme.getInstance()

    fun populate(tags: List<TrailFilterTag>, container: LinearLayout, iconSizeDpi: Int = 24, iconRightMarginDpi: Int = 8) {
        // Clearing first lets the same container be repopulated without stacking duplicate icons.
        container.removeAllViews()
        // The 24 dp size and 8 dp right margin defaults are converted to pixels for the
        // container's display.
        val iconSize = theme.dpToPixels(container.context, iconSizeDpi)
        val iconMarginRight = theme.dpToPixels(container.context, iconRightMarginDpi)
        for (tag in tags) {
            val new = ImageView(container.context).apply {
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                    setMargins(0, 0, iconMarginRight, 0)
                }
                setImageResource(tag.icon)
                contentDescription = tag.localisedLabel
                scaleType = ImageView.ScaleType.FIT_CENTER
                theme.applyTintToImage("modules.trails.trail_filter_tag_tint", this)
            }
            container.addView(new)
        }
    }

    fun filterTags(trail: TrailBundle, context: Context): List<TrailFilterTag> =
        trail.badgeGroups.filter { it.startsWith("_filter_") }.sorted().mapNotNull {
            val icon = context.resources.getIdentifier(it, "drawable", context.packageName)
            // A tag with no drawable of the same name is skipped. The label falls back to the raw
            // tag when no localised string exists.
            if (icon == 0)
                null
            else {
                TrailFilterTag(
                    tagName = it,
                    icon = icon,
                    localisedLabel = Localiser.stringForIdentifier(it) ?: it
                )
            }
        }

}
