/*
 * Plain JUnit checks of two event helpers: how FilterInterval steps and what its presets cover,
 * and how BadgesCounter keeps per-key counts in its counts holder.
 */
package com.pelrafen.an4.utils

import com.pelrafen.model.archive.TimeInterval
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EventsRulesTest {
    private fun FilterInterval.range() = timeInterval().let { it.begin to it.end }

    @Test
    fun `filter intervals step by their own length and presets end now`() {
        val chosen = FilterInterval.USERDEFINED(TimeInterval(1000, 1600))
        // The 600 ms interval 1000..1600 steps back to 400..1000 and forward to 1600..2200.
        assertEquals(400L to 1000L, chosen.prev().range())
        assertEquals(1600L to 2200L, chosen.next().range())
        val day = FilterInterval.LAST_24_HOURS.timeInterval()
        assertEquals(24 * 3_600_000L, day.length)
        // The default preset must cover a moment one second ago, so it ends at or after now.
        assertTrue(FilterInterval.default.contains(System.currentTimeMillis() - 1000))
    }

    @Test
    fun `a locked badge is cleared and counts nothing until unlocked`() {
        val badges = BadgesCounter()
        badges.add("alerts", 2)
        badges.add("events")
        // Locking drops the 2 counted "alerts" at once, and the next add for that key is ignored.
        badges.lock("alerts")
        badges.add("alerts")
        assertEquals(mapOf("events" to 1), badges.counts.value)
        badges.unlock("alerts")
        badges.add("alerts")
        assertEquals(mapOf("events" to 1, "alerts" to 1), badges.counts.value)
    }
}
