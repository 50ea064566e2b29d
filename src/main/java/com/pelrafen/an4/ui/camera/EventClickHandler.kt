/*
 * Forwards a clicked event's unixTime and durationSec to the model; a null item sends nulls for
 * both.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.an4.ui.event.EventItemState

internal class EventClickHandler(
    private val model: CameraModel,
) : (EventItemState?) -> Unit {

    override fun invoke(state: EventItemState?) {
        model.onEventClick(state?.unixTime, state?.durationSec)
    }
}
