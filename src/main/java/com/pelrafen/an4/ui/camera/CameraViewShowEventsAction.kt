/*
 * Click action that sets showEvents to true, clears showFilter and then refreshes eventsModel.
 * Both flags are shared MutableState holders, so composables that read them recompose.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState
import com.pelrafen.an4.ui.cameraEvents.CameraEventsModel

internal class CameraViewShowEventsAction(
    private val eventsModel: CameraEventsModel,
    private val showEvents: MutableState<Boolean>,
    private val showFilter: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEvents.value = true
        showFilter.value = false
        eventsModel.refresh()
    }
}
