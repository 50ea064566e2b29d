/*
 * Turns a flow of input streams into a flow of bitmaps, one per stream, with null where decoding
 * fails, by collecting upstream through LoadBitmapCollector.
 */
package com.pelrafen.an4.ui.main

import android.graphics.Bitmap
import java.io.InputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoadBitmapFlow(
    private val upstream: Flow<InputStream>
) : Flow<Bitmap?> {
    override suspend fun collect(collector: FlowCollector<Bitmap?>) {
        upstream.collect(LoadBitmapCollector(collector))
    }
}
