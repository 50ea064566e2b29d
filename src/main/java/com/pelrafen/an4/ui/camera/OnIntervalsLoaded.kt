/*
 * Folds a finished interval request into the model. It clears the loading flag, replaces or merges
 * the cached intervals and loaded range, widens the archive end, logs slow requests, and then
 * pushes the result to the timeline state.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.archive.TimeIntervalList

import java.util.Date

import timber.log.Timber

internal fun CameraModel.onIntervalsLoaded(
    list: TimeIntervalList,
    cleanup: Boolean,
    loadingInterval: TimeInterval,
    startTime: Long
) {
    val loadedIntervals = list.intervals
    Timber.d(
        "Archive Loaded: ${loadedIntervals.size} intervals in request: ${list.request}, " +
            "loadedIntervals=${loadedIntervals.size}, cleanup=$cleanup"
    )

    intervalsLoadingFlag = false
    if (cleanup) {
        intervals = loadedIntervals
        loaded.set(loadingInterval)
        Timber.i("Loaded interval SET to $loaded")
    } else {
        intervals = mergeIntervalsList(intervals, loadedIntervals)
        loaded.mergeWith(loadingInterval)
        Timber.i("Loaded interval EXTENDED to $loaded")
    }
    // The archive end only grows: with an end of 500 and a loaded interval ending at 400, the end
    // stays 500.
    archiveInterval.end = archiveInterval.end.coerceAtLeast(loadingInterval.end)

    val endTime = Date().time
    // startTime must be in epoch milliseconds, like Date().time. Requests that take over one
    // second are only logged.
    if (endTime - startTime > 1000) {
        Timber.w("intervals request was too long: ${endTime - startTime} ms")
    }

    // Publish the loaded intervals and the shifted archive range to the timeline
    stateTimeline.value = stateTimeline.value?.copy(
        archiveInterval = archiveInterval.moved(1L),
        selectedInterval = TimeInterval.empty(),
        layerIntervals = intervals
    )
}
