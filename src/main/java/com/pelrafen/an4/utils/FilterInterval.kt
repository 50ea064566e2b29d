/*
 * Describes an events time range that is either relative to now, recomputed on every
 * timeInterval() call, or fixed. prev and next step by the current length and always produce a
 * fixed range. So stepping back from the last hour gives the hour before it, as measured at the
 * moment of the call.
 */
package com.pelrafen.an4.utils

import androidx.annotation.StringRes
import com.pelrafen.an4.R
import com.pelrafen.model.archive.TimeInterval

/** The time range of an events or search filter: a period up to now, or one the user set. */
sealed class FilterInterval {
    /**
     * Every other member builds on this. For example, for 1000..4000, prev gives −2000..1000 and
     * next gives 4000..7000.
     */
    abstract fun timeInterval(): TimeInterval

    fun contains(time: Long) = timeInterval().contains(time)

    /** The period of the same length just before this one. */
    fun prev() = timeInterval().let { USERDEFINED(TimeInterval(it.begin - it.length, it.begin)) }

    /** The period of the same length just after this one. */
    fun next() = timeInterval().let { USERDEFINED(TimeInterval(it.end, it.end + it.length)) }

    open class Last(private val millis: Long) : FilterInterval() {
        /**
         * The range ends at the current clock, so it slides forward. For example, LAST_HOUR at now
         * = 7,200,000 spans 3,600,000..7,200,000.
         */
        override fun timeInterval() = System.currentTimeMillis().let { TimeInterval(it - millis, it) }
    }

    object LAST_HOUR : Last(HOUR)
    object LAST_24_HOURS : Last(24 * HOUR)

    /**
     * Wraps a fixed range that never moves.
     */
    class USERDEFINED(private val interval: TimeInterval) : FilterInterval() {
        override fun timeInterval() = interval
    }

    companion object {
        /**
         * One hour in milliseconds.
         */
        private const val HOUR = 3_600_000L

        val default: FilterInterval = LAST_HOUR

        /**
         * Only the two presets have names of their own. Every other interval, including any
         * USERDEFINED one, maps to the user-defined label.
         */
        @StringRes
        fun nameOf(interval: FilterInterval): Int = when (interval) {
            LAST_HOUR -> R.string.filter_last_hour
            LAST_24_HOURS -> R.string.filter_last_24_hours
            else -> R.string.filter_user_defined
        }
    }
}
