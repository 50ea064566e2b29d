package com.pelrafen.model

import com.pelrafen.api.util.deepCopy
import com.pelrafen.model.axxonnext.AxxonNextDetectorEvent
import com.pelrafen.model.axxonnext.alerts.AlertState
import com.pelrafen.model.axxonnext.alerts.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AlarmEventTest {
    private fun event(id: Long = -1, entity: String = "", state: State = State.reaction) = AlarmEvent().apply {
        _id = id
        entityId = entity
        dateUtc = 1000
        alertState = AlertState(alertId = "a1", state = state)
    }

    @Test
    fun equalityIgnoresUnsetIdsButNotState() {
        assertEquals(event(-1, ""), event(42, "cam"))
        assertNotEquals(event(41), event(42))
        assertNotEquals(event(entity = "cam1"), event(entity = "cam2"))
        assertNotEquals(event(state = State.reaction), event(state = State.closed))
    }

    @Test
    fun equalEventsHashAlike() {
        val stored = event(42, "cam").apply { entityName = "Gate"; alertId = "a1" }
        assertEquals(event(), stored)
        assertTrue(stored in hashSetOf(event()))
    }

    @Test
    fun deepCopyIsEqualAndShareNothing() {
        val e = object : AlarmEvent() {
            override var bounds: List<Bounds> = listOf(Bounds().apply { left = 0.1f; top = 0.1f; right = 0.5f; bottom = 0.5f })
        }.apply { alertState = AlertState(alertId = "a1", state = State.processing, reviewer = "bob") }
        val copy = e.deepCopy()!!
        assertEquals(e, copy)
        assertNotSame(e.alertState, copy.alertState)
        assertEquals(0.5f, copy.bounds.single().right)
        copy.alertState.state = State.closed
        assertEquals(State.processing, e.alertState.state)
    }

    @Test
    fun rectanglesBecomeValidBounds() {
        val e = AlarmEvent()
        e.setRectangles(listOf(AxxonNextDetectorEvent.Rectangle("0,1", "0.2", "0,3", "0.4"), AxxonNextDetectorEvent.Rectangle("0", "0", "1", "1")))
        assertEquals(0.3f, e.bounds.single().right)
    }
}
