/*
 * Casts each upstream value to an InputStream, decodes it with BitmapFactory and forwards the
 * result through loadBitmapEmit. A stream that cannot be decoded forwards null.
 */
package com.pelrafen.an4.ui.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream
import kotlinx.coroutines.flow.FlowCollector

internal class LoadBitmapCollector<T>(
    private val collector: FlowCollector<Bitmap?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        BitmapFactory.decodeStream(value as InputStream)
                .let { loadBitmapEmit(collector, it) }
    }
}
