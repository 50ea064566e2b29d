/*
 * Adapts CameraModel.goNeighborCamera into an (Int) -> Unit callback, passing the step count
 * through unchanged.
 */
package com.pelrafen.an4.ui.camera

internal class CameraViewNeighborAction(
    private val model: CameraModel
) : (Int) -> Unit {
    override fun invoke(countScale: Int) {
        model.goNeighborCamera(countScale)
    }
}
