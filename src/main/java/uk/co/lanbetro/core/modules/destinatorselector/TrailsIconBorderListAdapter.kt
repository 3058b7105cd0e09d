package uk.co.lanbetro.core.modules.destinatorselector

import uk.co.lanbetro.core.model.TrailBundle

/**
 * Badge in a border of the theme's card border colour, and the title.
 */
class TrailsIconBorderListAdapter(trails: List<TrailBundle>)
    : TrailsListAdapter(trails, null, showDetail = false, showSummary = false, imageBorder = true)
