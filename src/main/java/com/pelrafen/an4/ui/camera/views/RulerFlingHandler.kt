/*
 * Turns each horizontal drag into a fling. It follows one pointer from its press until the drag
 * ends, tracking positions, then passes the velocity's x part to the ruler. It then waits for the
 * next press, looping until the input coroutine is cancelled.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope

class RulerFlingHandler(private val ruler: Ruler) {

    suspend fun PointerInputScope.invoke() {
        coroutineScope {
            var lastAction = awaitPointerEventScope { awaitFirstDown().id }
            while (true) {
                val velocityTracker = VelocityTracker()
                awaitPointerEventScope {
                    horizontalDrag(lastAction) { velocityTracker.addPosition(it.uptimeMillis, it.position) }
                }
                val pointerInputChange = velocityTracker.calculateVelocity()

                val veloX = pointerInputChange.x
                // A press without movement gives zero velocity and sends no fling.
                if (abs(veloX) > 0f) ruler.onFling(veloX)
                lastAction = awaitPointerEventScope { awaitFirstDown().id }
            }
        }
    }
}
