/*
 * Forwards a bitmap, which may be null, to the collector and suspends until it is accepted.
 */
package com.pelrafen.an4.ui.main

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun loadBitmapEmit(
    collector: FlowCollector<Bitmap?>,
    value: Bitmap?
) {
    collector.emit(value)
}
