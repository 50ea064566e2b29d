package com.pelrafen.an4.ui.camera

import com.pelrafen.model.archive.TimeInterval
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transform the intervals in the [source] data flow, cutting each one to the model's current
 * time.
 */
class ArchiveIntervalFlow(
    private val source: Flow<TimeInterval>,
    private val model: CameraModel,
) : Flow<TimeInterval> {
    /**
     * Nothing is shared or buffered. Each collector triggers its own collection of source, so
     * upstream work repeats.
     */
    override suspend fun collect(collector: FlowCollector<TimeInterval>) {
        source.collect(
            ArchiveIntervalCollector(
                collector = collector,
                model = model,
            )
        )
    }
}
