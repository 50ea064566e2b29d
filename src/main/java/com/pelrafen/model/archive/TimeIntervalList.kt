package com.pelrafen.model.archive

/** The archive intervals the server gave for the range `request`, sorted by begin. */
class TimeIntervalList(val request: TimeInterval, val intervals: MutableList<TimeInterval>, val isComplete: Boolean) {
    companion object {
        fun create(bounds: TimeInterval, intervals: List<TimeInterval>, isComplete: Boolean) =
            TimeIntervalList(bounds, intervals.sortedBy { it.begin }.toMutableList(), isComplete)
    }
}
