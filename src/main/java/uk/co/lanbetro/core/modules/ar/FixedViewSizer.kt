/*
 * A ViewSizer that returns one fixed width-by-height vector with zero depth for every view,
 * ignoring the view passed in.
 */
package uk.co.lanbetro.core.modules.ar

import android.view.View
import pro.streem.ar.sceneform.math.Vector3
import pro.streem.ar.sceneform.rendering.ViewSizer

class FixedViewSizer(width: Float, height: Float) : ViewSizer {

    val sizeVector: Vector3 = Vector3(width, height, 0f)

    override fun getSize(view: View?): Vector3 {
        return sizeVector
    }
}
