/*
 * Casts each upstream value to TimeInterval, cuts it to model.now() as read at that moment, and
 * emits the result downstream.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.model.archive.TimeInterval
import kotlinx.coroutines.flow.FlowCollector

class ArchiveIntervalCollector<T>(
    private val collector: FlowCollector<TimeInterval>,
    private val model: CameraModel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val interval = (value as TimeInterval).cutTo(model.now())
        collector.emit(interval)
    }
}
