package com.pelrafen.model.axxonnext

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A server time: UTC, written as 20240131T235959.123 (ISO 8601 basic form). Parsing also takes the
 * extended form (2024-01-31T23:59:59.123Z), a fraction of 0 to 9 digits, and an optional Z.
 */
class AxxonNextDateTime(val dateUtc: Long) {

    constructor(s: String) : this(parse(s))

    fun toServerTimeString(): String = format("yyyyMMdd'T'HHmmss.SSS", utc)
    fun toLocalDateTimeString(): String = format("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault())
    fun toLocalTimeWithSecString(): String = format("HH:mm:ss", TimeZone.getDefault())

    private fun format(pattern: String, zone: TimeZone) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = zone }.format(Date(dateUtc))

    override fun toString() = toServerTimeString()

    companion object {
        private val utc = TimeZone.getTimeZone("UTC")
        private val pattern =
            Regex("""(\d{4})-?(\d{2})-?(\d{2})T(\d{2}):?(\d{2}):?(\d{2})(?:[.,](\d{1,9}))?Z?""")

        fun nowUtc() = AxxonNextDateTime(System.currentTimeMillis())
        fun from(t: Long) = AxxonNextDateTime(t)

        private fun parse(s: String): Long {
            val m = pattern.matchEntire(s.trim()) ?: throw ParseException("not a server time: $s", 0)
            val v = m.groupValues
            val c = Calendar.getInstance(utc).apply {
                isLenient = false
                clear()
                set(v[1].toInt(), v[2].toInt() - 1, v[3].toInt(), v[4].toInt(), v[5].toInt(), v[6].toInt())
                set(Calendar.MILLISECOND, v[7].padEnd(3, '0').take(3).toInt())
            }
            return try {
                c.timeInMillis
            } catch (e: IllegalArgumentException) {
                throw ParseException("not a server time: $s", 0)
            }
        }
    }
}
