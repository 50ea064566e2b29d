/*
 * Design constants as dp and sp values, grouped in Margin, Size and Font. Each lower-case alias
 * holds the same value as its upper-case name. The alias getters get JVM names ending in an
 * underscore, because t and T would otherwise both compile to getT and clash on the JVM.
 */
package com.pelrafen.utils.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Spacing steps, smallest first. The upper and lower case spellings name the same values (the lower
 * ones get their own JVM names).
 */
object Margin {
    val No = 0.dp
    val T = 2.dp
    val XS = 4.dp
    val S = 8.dp
    val Ms = 12.dp
    val M = 16.dp
    val Mx = 20.dp
    val L = 24.dp
    val Lx = 32.dp
    /**
     * Renamed to t_ so that its getter does not clash with T's; the same holds for each alias
     * below.
     */
    @get:JvmName("t_") val t = T
    @get:JvmName("s_") val s = S
    @get:JvmName("ms_") val ms = Ms
    @get:JvmName("m_") val m = M
    @get:JvmName("mx_") val mx = Mx
    @get:JvmName("l_") val l = L
    @get:JvmName("lx_") val lx = Lx
    /**
     * Another alias of M, 16.dp.
     */
    val spacing = M
}

/** Element sizes, smallest first: icons and buttons up to Lx, tiles and panels from H. */
object Size {
    /**
     * Several names share a value: XM and qh are 2.dp, and xs and q1 are 4.dp.
     */
    val XM = 2.dp
    val xs = 4.dp
    val q1 = 4.dp
    val qh = 2.dp
    val XXS = 16.dp
    val tx = 20.dp
    val T = 24.dp
    val S = 32.dp
    val Ms = 48.dp
    val M = 56.dp
    val Mx = 60.dp
    val L = 64.dp
    val lx = 80.dp
    val H = 120.dp
    val H2 = 200.dp
    val h3 = 360.dp
    val H5 = 600.dp
    /**
     * The same underscore JVM names keep these getters apart from the upper-case ones.
     */
    @get:JvmName("t_") val t = T
    @get:JvmName("s_") val s = S
    @get:JvmName("ms_") val ms = Ms
    @get:JvmName("m_") val m = M
    @get:JvmName("l_") val l = L
    @get:JvmName("h_") val h = H
    @get:JvmName("h5_") val h5 = H5
}

/** Text sizes. */
object Font {
    /**
     * The smallest text size, 10.sp.
     */
    val t_XS = 10.sp
    val S = 12.sp
    val M = 14.sp
    val Mx = 16.sp
    val XL = 22.sp
    /**
     * Renamed to s_ so that its getter does not clash with S's.
     */
    @get:JvmName("s_") val s = S
    @get:JvmName("mx_") val mx = Mx
}
