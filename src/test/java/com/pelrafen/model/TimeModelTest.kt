package com.pelrafen.model

import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.archive.TimeIntervalList
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.ParseException

class TimeModelTest {
    @Test
    fun serverTimeParsesBothFormsAndRoundTrips() {
        val t = 1706745599123L // 2024-01-31T23:59:59.123Z
        assertEquals(t, AxxonNextDateTime("20240131T235959.123").dateUtc)
        assertEquals(t, AxxonNextDateTime("2024-01-31T23:59:59.123456Z").dateUtc)
        assertEquals(t - 123, AxxonNextDateTime("20240131T235959").dateUtc)
        assertEquals("20240131T235959.123", AxxonNextDateTime(t).toServerTimeString())
        assertEquals(t, AxxonNextDateTime(AxxonNextDateTime(t).toServerTimeString()).dateUtc)
        for (bad in listOf("", "yesterday", "20241331T000000")) {
            try {
                AxxonNextDateTime(bad); throw AssertionError("parsed $bad")
            } catch (e: ParseException) {
            }
        }
    }

    @Test
    fun intervalEdgesAndEmptiness() {
        val i = TimeInterval(100, 200)
        assertTrue(i.contains(100) && i.contains(200))
        assertFalse(i.contains(99) || i.contains(201))
        assertTrue(i.includes(TimeInterval(100, 200)) && i.intersects(TimeInterval(200, 300)))
        assertFalse(i.intersects(TimeInterval(201, 300)) || i.includes(TimeInterval.empty()))
        assertEquals(TimeInterval(100, 150), i.cutTo(150))
        assertTrue(i.cutTo(50).isEmpty())
        assertEquals(TimeInterval(150, 200), i.cutTo(TimeInterval(150, 400)))
        assertTrue(TimeInterval().isEmpty() && TimeInterval(5, 5).isNotEmpty())
        assertEquals(0L, TimeInterval.empty().length)
    }

    @Test
    fun includeAndMergeGrowFromEmpty() {
        val loaded = TimeInterval.empty()
        loaded.include(500)
        loaded.include(300)
        assertEquals(TimeInterval(300, 500), loaded)
        loaded.mergeWith(TimeInterval.empty())
        assertEquals(TimeInterval(300, 500), loaded)
        loaded.mergeWith(TimeInterval(800, 900))
        assertEquals(TimeInterval(300, 900), loaded)
        loaded.clear()
        assertTrue(loaded.isEmpty())
    }

    @Test
    fun scaledAndExtendedKeepTheirCenter() {
        val i = TimeInterval(1000, 2000)
        assertEquals(TimeInterval(500, 2500), i.scaled(2.0, i.center))
        assertEquals(TimeInterval(1000, 3000), i.scaled(2.0, 1000))
        assertEquals(500L, i.extendedBegin(2))
        assertEquals(3000L, i.extendedEnd(3))
        assertEquals(TimeInterval(900, 1100), TimeInterval.createAt(1000, 200))
    }

    @Test
    fun intervalListIsSortedByBegin() {
        val list = TimeIntervalList.create(TimeInterval(0, 100), listOf(TimeInterval(50, 60), TimeInterval(10, 20)), true)
        assertEquals(listOf(TimeInterval(10, 20), TimeInterval(50, 60)), list.intervals)
    }
}
