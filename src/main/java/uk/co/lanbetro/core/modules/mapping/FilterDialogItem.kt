/*
 * Holds one filter row's label, optional badge group and trails flag.
 */
package uk.co.lanbetro.core.modules.mapping

import uk.co.lanbetro.core.activities.classes.BadgeGroup

data class FilterDialogItem(
        val label: String,
        val badgeGroup: BadgeGroup?,
        val isShowTrails: Boolean
)
