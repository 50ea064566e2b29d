package com.pelrafen.an4.ui.main

import java.io.InputStream
import kotlinx.coroutines.flow.FlowCollector

// Emits the stream produced by the given source
internal suspend fun loadBitmapSource(
    collector: FlowCollector<InputStream>,
    source: suspend () -> InputStream
) {
    // source() runs on each call, and any exception it throws reaches the caller.
    collector.emit(source())
}
