/*
 * Describes a resource by modification date, id, URL, title, summary, type and tags, with an
 * optional category and a required additional flag.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusResource @JvmOverloads constructor(
        @KlaxonDate
        val modified: Date,
        val id: String,
        val url: String,
        val title: String,
        val summary: String,
        val type: String,
        val tags: List<String>,
        val category: String? = null,
        val additional: Boolean

)
