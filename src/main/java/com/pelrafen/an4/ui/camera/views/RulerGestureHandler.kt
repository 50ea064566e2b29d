/*
 * Reads each touch gesture on the ruler as either a click or a pan-and-zoom. Every event with a
 * specified centroid reports scroll and scale around that centroid and marks the gesture as a
 * drag. Once no pointer is pressed, the ruler gets onUp after a drag, else onClick.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import timber.log.Timber

class RulerGestureHandler(private val ruler: Ruler) {

    suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            ruler.onDown(down.position.x)
            var drag = false
            var event: PointerEvent = awaitPointerEvent()
            while (true) {
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()
                val centroid = event.calculateCentroid()
                if (centroid.isSpecified) {
                    drag = true
                    // The pan is negated, so a 10 px rightward pan scrolls by -10.
                    if (abs(pan.x) > 0f) ruler.onScroll(centroid.x, -pan.x)
                    if (zoom != 1f) ruler.onScale(centroid.x, zoom)
                    // Consuming stops other pointer handlers from acting on these changes.
                    event.changes.forEach { it.consume() }
                }
                // The gesture ends once no pointer of the current event is pressed
                if (!event.changes.any { it.pressed }) break
                event = awaitPointerEvent()
            }
            if (drag) {
                Timber.v("kim onUp")
                ruler.onUp()
            } else {
                Timber.v("kim onClick")
                // event is the one in which every pointer was released, so this is where the first
                // pointer lifted.
                ruler.onClick(event.changes.first().position.x)
            }
        }
    }
}
