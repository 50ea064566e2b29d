/*
 * Logs a thrown error through Timber together with the alarm event's entity id.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.axxonnext.CameraList

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

class VideoSourceErrorHandler(private val event: AlarmEvent) {

    operator fun invoke(collector: FlowCollector<CameraList.StreamIdContainer>, e: Throwable) {
        Timber.e(e, "feix here ${event.entityId}")
    }
}
