package uk.co.lanbetro.core.modules.destinatorselector

import uk.co.lanbetro.core.model.TrailBundle

/**
 * Titles only.
 */
class TrailsSimpleListAdapter(trails: List<TrailBundle>)
    : TrailsListAdapter(trails, null, showImage = false, showDetail = false, showSummary = false)
