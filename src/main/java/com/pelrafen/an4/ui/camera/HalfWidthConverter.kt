/*
 * Halves an integer with integer division, so odd inputs truncate: 9 becomes 4.
 */
package com.pelrafen.an4.ui.camera

private object HalfWidthConverter : (Int) -> Int {

    override fun invoke(value: Int): Int = value / 2
}
