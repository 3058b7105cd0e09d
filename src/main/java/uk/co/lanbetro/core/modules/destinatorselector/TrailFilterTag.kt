package uk.co.lanbetro.core.modules.destinatorselector

import androidx.annotation.DrawableRes

/**
 * One filter icon for a trail. tagName is the raw "_filter_" badge group that also named the
 * drawable.
 */
class TrailFilterTag(
    val tagName: String,
    @DrawableRes val icon: Int,
    /** Localised description of the tag for accessibility (eg "electric charging points") */
    val localisedLabel: String
)
