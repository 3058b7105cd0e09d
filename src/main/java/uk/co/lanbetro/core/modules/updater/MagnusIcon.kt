/*
 * Holds an icon's title, id, icon value and optional modification date.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusIcon(
        val title: String,
        val id: String,
        val icon: String,
        @KlaxonDate
        val modified: Date?
)
