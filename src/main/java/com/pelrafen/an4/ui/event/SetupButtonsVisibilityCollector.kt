/*
 * Maps each list of map points to one flag saying whether the plan contains the given camera's id.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.model.Camera

import kotlinx.coroutines.flow.FlowCollector

internal class SetupButtonsVisibilityCollector(
    private val collector: FlowCollector<@JvmSuppressWildcards Boolean>,
    private val camera: Camera,
) : FlowCollector<List<MapPoint>> {
    /**
     * Every upstream list yields exactly one Boolean, so repeated lists produce repeated flags.
     */
    override suspend fun emit(value: List<MapPoint>) =
        collector.emit(value.planContainsCamera(cameraId = camera.id))
}
