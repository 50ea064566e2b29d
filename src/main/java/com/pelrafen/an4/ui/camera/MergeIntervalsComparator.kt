/*
 * Orders values, cast to TimeInterval, by their end using compareValues; any other type throws
 * ClassCastException.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.model.archive.TimeInterval
import kotlin.comparisons.compareValues

class MergeIntervalsComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as TimeInterval).end, (o2 as TimeInterval).end)
}
