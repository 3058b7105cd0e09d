// Replacement for the kotlin-math matrices (package com.curiouscreature.kotlin.math, not served): a
// column-major 4x4 float matrix (m[column, row]), its product, an axis-angle rotation and a general
// inverse.
package com.curiouscreature.kotlin.math

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Mat4 private constructor(private val m: FloatArray) {
    constructor(other: Mat4) : this(other.m.copyOf())

    companion object {
        fun identity() = Mat4(FloatArray(16) { if (it % 5 == 0) 1.0f else 0.0f })
    }

    operator fun get(column: Int, row: Int): Float = m[column * 4 + row]

    operator fun set(column: Int, row: Int, v: Float) {
        m[column * 4 + row] = v
    }

    /** Sets a whole column; m[3] is the translation. */
    operator fun set(column: Int, v: Float4) {
        for (row in 0..3) m[column * 4 + row] = v[row]
    }

    operator fun times(other: Mat4): Mat4 {
        val result = FloatArray(16)
        for (c in 0..3) for (r in 0..3) {
            var sum = 0.0f
            for (k in 0..3) sum += this[k, r] * other[c, k]
            result[c * 4 + r] = sum
        }
        return Mat4(result)
    }

    /** Gauss-Jordan elimination with partial pivoting on [m | I]; a singular matrix throws. */
    internal fun inverted(): Mat4 {
        val a = Array(4) { r -> DoubleArray(8) { c -> if (c < 4) this[c, r].toDouble() else if (c - 4 == r) 1.0 else 0.0 } }
        for (col in 0..3) {
            val pivot = (col..3).maxByOrNull { abs(a[it][col]) }!!
            require(a[pivot][col] != 0.0) { "Matrix is not invertible" }
            a[col] = a[pivot].also { a[pivot] = a[col] }
            val p = a[col][col]
            for (c in 0..7) a[col][c] /= p
            for (r in 0..3) {
                if (r == col) continue
                val f = a[r][col]
                for (c in 0..7) a[r][c] -= f * a[col][c]
            }
        }
        return Mat4(FloatArray(16) { a[it % 4][4 + it / 4].toFloat() })
    }
}

fun inverse(m: Mat4): Mat4 = m.inverted()

/** Rotation by angle degrees (counter-clockwise looking down the axis) about the given axis. */
fun rotation(axis: Float3, angle: Float): Mat4 {
    val length = sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z)
    val x = axis.x / length
    val y = axis.y / length
    val z = axis.z / length
    val r = Math.toRadians(angle.toDouble())
    val c = cos(r).toFloat()
    val s = sin(r).toFloat()
    val d = 1.0f - c
    val m = Mat4.identity()
    m[0, 0] = x * x * d + c;     m[1, 0] = x * y * d - z * s; m[2, 0] = x * z * d + y * s
    m[0, 1] = y * x * d + z * s; m[1, 1] = y * y * d + c;     m[2, 1] = y * z * d - x * s
    m[0, 2] = z * x * d - y * s; m[1, 2] = z * y * d + x * s; m[2, 2] = z * z * d + c
    return m
}
