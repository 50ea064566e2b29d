/*
 * Halves an integer with integer division, so odd inputs truncate: 7 becomes 3.
 */
package com.pelrafen.an4.ui.camera

private object HalfHeightConverter : (Int) -> Int {

    override fun invoke(value: Int): Int = value / 2
}
