/*
 * Redraws each incoming bitmap with the alarm event's object bounds, converted to RectF, and
 * forwards the result to the downstream bitmap collector.
 */
package com.pelrafen.an4.ui.event

import android.graphics.Bitmap

import com.pelrafen.an4.utils.toRectF
import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.BitmapUtils

import kotlinx.coroutines.flow.FlowCollector

class SnapshotFlowCollector<T>(
    private val collector: FlowCollector<Bitmap>,
    private val event: AlarmEvent,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a Bitmap fails this cast and aborts the flow.
        val source = value as Bitmap
        val curved = BitmapUtils.curveObjectBounds(
            source,
            event.bounds.map { it.toRectF() }
        )
        collector.emit(curved)
    }

}
