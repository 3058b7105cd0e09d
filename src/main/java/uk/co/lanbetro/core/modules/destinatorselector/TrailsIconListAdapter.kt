package uk.co.lanbetro.core.modules.destinatorselector

import uk.co.lanbetro.core.model.TrailBundle

/**
 * Badge, title and "distance, time"; the primary trail's title is bold.
 */
class TrailsIconListAdapter(trails: List<TrailBundle>, primaryTrailId: String?)
    : TrailsListAdapter(trails, primaryTrailId, showSummary = false)
