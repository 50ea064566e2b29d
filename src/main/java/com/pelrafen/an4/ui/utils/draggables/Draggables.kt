/*
 * Provides full-size Canvas editors for zones drawn over a picture: rectangles to move and resize,
 * and a line with two endpoints and two crossing directions. Each editor keeps its shapes in a
 * Compose snapshot list that is remembered once. Gestures arrive in pixels and are converted to
 * fractions of the canvas before they change the shapes. After every change, and once on first
 * composition, the whole set is reported through the latest callback.
 */
package com.pelrafen.an4.ui.utils.draggables

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.pelrafen.utils.ui.MaterialColors

// The editors below fill their parent and report positions as fractions (0..1) of its size.

private const val MIN_SIDE = 0.05f

/**
 * Maps a fractional point to pixels. For example, (0.25, 0.5) on a 400×200 canvas becomes (100,
 * 100).
 */
private fun Offset.scaled(width: Float, height: Float) = Offset(x * width, y * height)

/**
 * Pins each axis of a fractional point to 0..1, keeping it inside the canvas.
 */
private fun Offset.clamped() = Offset(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))

/** Frames: a drag inside one moves it, a drag from its bottom-right corner resizes it. */
@Composable
private fun DraggableRects(initial: List<Rect>, onChange: (List<Rect>) -> Unit) {
    // The list has no remember keys, so it is copied from initial only on first composition. Later
    // values of initial have no effect.
    val rects = remember { initial.toMutableStateList() }
    // The gesture and effect blocks start only once. rememberUpdatedState lets them still call the
    // newest onChange.
    val change by rememberUpdatedState(onChange)
    val colors = listOf(MaterialTheme.colorScheme.primary, MaterialColors.green_A400)
    // Reports the starting frames once, so the caller has values before any drag.
    LaunchedEffect(Unit) { change(rects.toList()) }
    Canvas(Modifier.fillMaxSize().pointerInput(Unit) {
        // This state is shared by onDragStart and the drag callback for one gesture. An index of
        // -1 means the drag began outside every frame, and the whole drag is ignored.
        var index = -1
        var resize = false
        // Corner handles win over frame bodies. If a frame's bottom-right corner is within 24 dp
        // of the touch, that frame is resized; otherwise the frame containing the touch is moved.
        // indexOfLast picks the frame drawn last, which is the one on top where frames overlap.
        detectDragGestures(onDragStart = { p ->
            val w = size.width.toFloat()
            val h = size.height.toFloat()
            index = rects.indexOfLast { (it.bottomRight.scaled(w, h) - p).getDistance() < 24.dp.toPx() }
            resize = index >= 0
            if (!resize) index = rects.indexOfLast { it.contains(Offset(p.x / w, p.y / h)) }
        }) { pointer, drag ->
            if (index < 0) return@detectDragGestures
            // Consuming the pointer keeps parent scrolling from also taking the drag.
            pointer.consume()
            // Converts the pixel drag to a fraction of the canvas. For example, 40 px on a 400 px
            // wide canvas is 0.1.
            val d = Offset(drag.x / size.width, drag.y / size.height)
            val r = rects[index]
            rects[index] = if (resize) {
                // Only the right and bottom edges move. Each stays between MIN_SIDE past the
                // opposite edge and the canvas edge; for example, with left at 0.2, right cannot
                // go below 0.25.
                Rect(r.left, r.top, (r.right + d.x).coerceIn(r.left + MIN_SIDE, 1f), (r.bottom + d.y).coerceIn(r.top + MIN_SIDE, 1f))
            } else {
                // The shift is clamped so the whole frame stays within 0..1. For example, with
                // left at 0.1, the frame can move at most 0.1 to the left.
                r.translate(d.x.coerceIn(-r.left, 1f - r.right), d.y.coerceIn(-r.top, 1f - r.bottom))
            }
            // A copy is reported, so the caller never holds the live snapshot list.
            change(rects.toList())
        }
    }) {
        rects.forEachIndexed { i, r ->
            val color = colors[i % colors.size]
            val topLeft = r.topLeft.scaled(size.width, size.height)
            drawRect(color, topLeft, Size(r.width * size.width, r.height * size.height), style = Stroke(2.dp.toPx()))
            // The dot marks the resize handle that the 24 dp grab radius in onDragStart looks for.
            drawCircle(color, 8.dp.toPx(), r.bottomRight.scaled(size.width, size.height))
        }
    }
}

/** One zone. */
@Composable
fun DraggableFrame(onChange: (Rect) -> Unit) =
    DraggableRects(listOf(Rect(0.25f, 0.25f, 0.75f, 0.75f))) { onChange(it[0]) }

/** A start zone and an end zone. */
@Composable
fun DraggableTwoFrames(onChange: (Rect, Rect) -> Unit) =
    DraggableRects(listOf(Rect(0.1f, 0.3f, 0.4f, 0.7f), Rect(0.6f, 0.3f, 0.9f, 0.7f))) { onChange(it[0], it[1]) }

/**
 * A line: a drag moves the nearer end. A tap on one side of it switches the crossing direction
 * toward that side (first) or toward the other side (second); each enabled direction shows an arrow.
 */
@Composable
fun DraggableLine(onChange: (Offset, Offset) -> Unit, onDirectionsChange: (Boolean, Boolean) -> Unit) {
    // The endpoints are stored as fractions and start as a horizontal line across the middle.
    val points = remember { mutableStateListOf(Offset(0.2f, 0.5f), Offset(0.8f, 0.5f)) }
    // Both crossing directions start enabled.
    val directions = remember { mutableStateListOf(true, true) }
    val change by rememberUpdatedState(onChange)
    val directionsChange by rememberUpdatedState(onDirectionsChange)
    val color = MaterialTheme.colorScheme.primary
    // Reports the starting line and directions once, so the caller begins in sync.
    LaunchedEffect(Unit) {
        change(points[0], points[1])
        directionsChange(directions[0], directions[1])
    }
    Canvas(Modifier.fillMaxSize()
        .pointerInput(Unit) {
            // Holds which endpoint the current drag moves; it is chosen when the drag starts.
            var index = 0
            // Picks the endpoint nearer to the touch, measured in pixels. On a tie the second
            // endpoint is taken.
            detectDragGestures(onDragStart = { p ->
                val w = size.width.toFloat()
                val h = size.height.toFloat()
                index = if ((points[0].scaled(w, h) - p).getDistance() < (points[1].scaled(w, h) - p).getDistance()) 0 else 1
            }) { pointer, drag ->
                pointer.consume()
                // The dragged endpoint follows the finger but stays inside the canvas.
                points[index] = (points[index] + Offset(drag.x / size.width, drag.y / size.height)).clamped()
                change(points[0], points[1])
            }
        }
        .pointerInput(Unit) {
            // Taps are detected in a pointerInput separate from the drag one, so each detector
            // handles its own gesture.
            detectTapGestures { p ->
                val a = points[0].scaled(size.width.toFloat(), size.height.toFloat())
                val b = points[1].scaled(size.width.toFloat(), size.height.toFloat())
                // The side is the sign of the cross product of a→b and a→p, with y pointing down.
                // For example, with a=(0,100), b=(100,100) and a tap at (50,150): 100·50 − 0·(−50)
                // = 5000 > 0, so direction 0 is toggled.
                val i = if ((b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x) > 0) 0 else 1
                // A tap only toggles a direction, so both directions may end up off.
                directions[i] = !directions[i]
                directionsChange(directions[0], directions[1])
            }
        }
    ) {
        val a = points[0].scaled(size.width, size.height)
        val b = points[1].scaled(size.width, size.height)
        drawLine(color, a, b, 3.dp.toPx())
        drawCircle(color, 8.dp.toPx(), a)
        drawCircle(color, 8.dp.toPx(), b)
        val mid = (a + b) / 2f
        val along = b - a
        // The normal is the a→b vector turned 90°, so it points to the side whose taps toggle
        // direction 0, and it is scaled to 32 dp. Dividing by at least 1 avoids division by zero
        // when both ends meet.
        val normal = Offset(-along.y, along.x) / along.getDistance().coerceAtLeast(1f) * 32.dp.toPx()
        if (directions[0]) drawLine(color, mid, mid + normal, 2.dp.toPx())
        if (directions[1]) drawLine(color, mid, mid - normal, 2.dp.toPx())
    }
}
