/*
 * Provides a Boolean flow showing whether a camera appears on the plan. Each map point list from
 * upstream becomes one flag via SetupButtonsVisibilityCollector.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.model.Camera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SetupButtonsVisibilityFlow(
    private val flow: Flow<List<MapPoint>>,
    private val camera: Camera,
) : Flow<Boolean> {
    /**
     * The camera is fixed at construction, so every collection checks the same id.
     */
    override suspend fun collect(collector: FlowCollector<@JvmSuppressWildcards Boolean>) =
        flow.collect(collector = SetupButtonsVisibilityCollector(collector = collector,
            camera = camera))
}
