/*
 * Passes each zoom scale unchanged to the Ruler's zoom method.
 */
package com.pelrafen.an4.ui.camera.views

class ZoomAction(
    private val ruler: Ruler
) : (Int) -> Unit {

    override fun invoke(scale: Int) {
        ruler.zoom(scale)
    }
}
