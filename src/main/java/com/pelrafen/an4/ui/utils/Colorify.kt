/*
 * Maps the resource's entry name to a hue by hashing it. floorMod keeps the hue in 0..359 even for
 * negative hashes; for example, -1 gives 359.
 */
package com.pelrafen.an4.ui.utils

import android.content.Context
import android.graphics.Color

/** Gives each resource id its own steady hue, taken from the resource's name. */
object Colorify {
    fun getColor(context: Context, seed: Int, s: Float, v: Float): Int {
        val hue = Math.floorMod(context.resources.getResourceEntryName(seed).hashCode(), 360)
        return Color.HSVToColor(floatArrayOf(hue.toFloat(), s, v))
    }
}
