/*
 * Rectangle whose width and height are clamped to 0..1, with a positivity check and a zoom that
 * builds a square around the centre.
 */
package com.pelrafen.model

import com.google.gson.annotations.Expose
import java.io.Serializable
import kotlin.jvm.JvmField
import kotlin.math.max

class Bounds : Serializable {
    @Expose
    @JvmField
    var left: Float = 0f
    @Expose
    @JvmField
    var top: Float = 0f
    @Expose
    @JvmField
    var right: Float = 0f
    @Expose
    @JvmField
    var bottom: Float = 0f
    @Expose
    @JvmField
    var index: Int = 0

    /**
     * Clamped, so an inverted box (right < left) gives width 0 rather than a negative value.
     */
    val width: Float
        get() = (right - left).coerceIn(0f, 1f)

    val height: Float
        get() = (bottom - top).coerceIn(0f, 1f)

    override fun toString(): String {
        return "Bounds[" + left + "," + top + "," + right + "," + bottom + "]"
    }

    /**
     * Strict comparison, so a box with any edge exactly at 0 is rejected.
     */
    fun validate(): Boolean {
        return bottom > 0 && left > 0 && right > 0 && top > 0
    }

    /**
     * Returns a square around the same centre with side max(width, height) × scale, clamped to
     * 0..1, and `index` left at 0. Example: left 0.4, right 0.6, top 0.45, bottom 0.55, scale 2
     * gives centre (0.5, 0.5), max 0.2, and 0.3..0.7 on both axes.
     */
    fun zoomedBy(scale: Float): Bounds {
        val centerX = left + width.div(2)
        val centerY = top + height.div(2)
        val max = max(width, height)
        return Bounds().apply {
            left = (centerX.minus(max.div(2).times(scale))).coerceIn(0f, 1f)
            right = (centerX.plus(max.div(2).times(scale))).coerceIn(0f, 1f)
            top = (centerY.minus(max.div(2).times(scale))).coerceIn(0f, 1f)
            bottom = (centerY.plus(max.div(2).times(scale))).coerceIn(0f, 1f)
        }
    }
}
