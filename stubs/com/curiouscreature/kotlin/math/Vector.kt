// Replacement for the kotlin-math vectors (package com.curiouscreature.kotlin.math, not served):
// plain 3- and 4-component float vectors.
package com.curiouscreature.kotlin.math

data class Float3(var x: Float = 0.0f, var y: Float = 0.0f, var z: Float = 0.0f)

data class Float4(var x: Float = 0.0f, var y: Float = 0.0f, var z: Float = 0.0f, var w: Float = 0.0f) {
    operator fun get(index: Int): Float = when (index) {
        0 -> x
        1 -> y
        2 -> z
        3 -> w
        else -> throw IllegalArgumentException("index must be in 0..3")
    }
}
