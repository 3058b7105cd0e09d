/*
 * A titled page made of ordered content blocks, with an optional modification date.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusPage @JvmOverloads constructor(
        val title: String,
        val id: String,
        val content: List<MagnusPageContent>,
    @KlaxonDate
val modified: Date? = null
)
