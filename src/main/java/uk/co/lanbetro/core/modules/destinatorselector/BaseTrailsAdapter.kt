/*
 * Base RecyclerView adapter that keeps a replaceable list of TrailBundle items and the shared
 * Theme for subclasses, which supply the view holders and binding.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

abstract class BaseTrailsAdapter<T : RecyclerView.ViewHolder>(trails : List<TrailBundle>): RecyclerView.Adapter<T>() {
    var trails : List<TrailBundle> = trails
    val theme: Theme = Theme.getInstance()

    override fun getItemCount(): Int {
        return trails.size
    }

    fun updateTrails(trails: List<TrailBundle>) {
        this.trails = trails
        // The whole list is redrawn, because no per-item differences are computed.
        notifyDataSetChanged()
    }
}
