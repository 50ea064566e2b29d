/*
 * Holds an Intellect time as dateUtc and converts it to and from text with a strict UTC
 * SimpleDateFormat built on each call.
 */
package com.pelrafen.model.intellect

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** An Intellect server time: UTC, written as 2024-01-31T23:59:59.123 (the fraction may be left out). */
class IntellectDateTime(val dateUtc: Long) {

    constructor(s: String) : this(parse(s))

    /**
     * Always writes the fraction, so parsing the result picks the pattern with milliseconds.
     */
    override fun toString(): String = formatter(FORMAT).format(Date(dateUtc))

    companion object {
        private const val FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS"
        val DistantPast = IntellectDateTime(0)
        val DistantFuture = IntellectDateTime(4102444800000) // 2100-01-01

        fun nowUtc() = IntellectDateTime(System.currentTimeMillis())

        // A new formatter on each call, since SimpleDateFormat instances are not thread-safe.
        // Non-lenient parsing rejects a day such as 31 in a 30-day month instead of rolling it
        // over.
        private fun formatter(pattern: String) =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }

        /** Throws java.text.ParseException when s is no such time. */
        private fun parse(s: String): Long =
            formatter(if (s.contains('.')) FORMAT else "yyyy-MM-dd'T'HH:mm:ss").parse(s.trim())!!.time
    }
}
