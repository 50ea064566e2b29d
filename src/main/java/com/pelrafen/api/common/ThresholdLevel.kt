/*
 * Orders the timeline zoom levels from finest to coarsest, each with the length of its unit in
 * seconds.
 */
package com.pelrafen.api.common

/** A timeline zoom level; value is the ordinal, seconds the length of one unit. */
enum class ThresholdLevel(val seconds: Long) {
    /**
     * Month counts 30 days, Year 365 days and Century 100 such years. smaller() walks this order,
     * so Hour gives Minute and Century gives Year.
     */
    Undefined(0), Second(1), Minute(60), Hour(3600), Day(86_400), Month(2_592_000), Year(31_536_000), Century(3_153_600_000);

    val value: Int get() = ordinal

    /** The next finer level; Second and Undefined stay. */
    fun smaller(): ThresholdLevel = if (ordinal <= Second.ordinal) this else entries[ordinal - 1]
}
