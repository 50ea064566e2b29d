/*
 * Gesture containers. ScalableItemsBox keeps a tile size in dp as state, changes it while two or
 * more pointers pinch, and turns it into a column count for the available width. It writes the
 * size out once per gesture. Two internal helpers do the clamping arithmetic. ZoomView2 keeps a
 * scale and a pan. Pinches, drags, taps, double taps and back presses all pass through one
 * clamping zoomTo. The result is applied with a graphics layer and also handed to the content as
 * numbers.
 */
package com.pelrafen.utils.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The tile size after a pinch by [zoom], kept within [min]..[max]. */
internal fun scaledTileSize(size: Float, zoom: Float, min: Dp, max: Dp) = (size * zoom).coerceIn(min.value, maxOf(min, max).value)

/** How many tiles of [size] dp fit in [width], 1..[maxColumns]. */
internal fun tileColumns(width: Dp, size: Float, maxColumns: Int) = (width.value / size).toInt().coerceIn(1, maxColumns)

/**
 * A box whose tiles the user resizes with two fingers. It reads the size (dp) once, hands [content]
 * the number of columns that fit, and saves the size when the pinch ends. The callers name the size
 * accessors getTileSizeDp/readSize and onTileSizeDpChange/setTileSizeDp/saveSize, the minimum minSize or minTileSize.
 */
@Composable
fun ScalableItemsBox(
    modifier: Modifier = Modifier,
    getTileSizeDp: () -> Float = { 0f },
    onTileSizeDpChange: (Float) -> Unit = {},
    minSize: Dp = 0.dp,
    maxSize: Dp = Dp.Infinity,
    maxColumns: Int = Int.MAX_VALUE,
    minTileSize: Dp = minSize,
    readSize: () -> Float = getTileSizeDp,
    setTileSizeDp: (Float) -> Unit = onTileSizeDpChange,
    saveSize: (Float) -> Unit = setTileSizeDp,
    content: @Composable (columns: Int) -> Unit,
) {
    // readSize is read only at the first composition, and later changes to it are not picked up.
    // The start value is raised to minTileSize but not capped at maxSize; the cap applies from the
    // first pinch on.
    var size by remember { mutableFloatStateOf(readSize().coerceAtLeast(minTileSize.value)) }
    // The gesture coroutine lives long, so it reads the latest saveSize through this state instead
    // of restarting when the lambda changes.
    val save by rememberUpdatedState(saveSize)
    // Keyed on the size limits, so changing either restarts the gesture loop. maxColumns is read
    // during composition. Content gets floor(maxWidth / size), clamped to 1..maxColumns: 360dp
    // with size 100 gives 3. A size of 0 divides to Infinity, which toInt turns into
    // Int.MAX_VALUE, so maxColumns is used.
    BoxWithConstraints(modifier.pointerInput(minTileSize, maxSize) {
        awaitEachGesture {
            var pinched = false
            do {
                // The Initial pass lets this box see each event before its children, so a pinch is
                // consumed before a child's scroll or click handles it.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Only events with two or more pointers down count, so one-finger drags and taps
                // reach the children untouched.
                if (event.changes.count { it.pressed } > 1) {
                    val zoom = event.calculateZoom()
                    // A zoom of 1f means no change, and those events are left unconsumed.
                    if (zoom != 1f) {
                        // Example: size 100 and zoom 1.2 give 120, kept within min..max. If max is
                        // below min, maxOf makes the range just min instead of an empty range.
                        size = scaledTileSize(size, zoom, minTileSize, maxSize)
                        pinched = true
                        event.changes.forEach { it.consume() }
                    }
                }
            } while (event.changes.any { it.pressed })
            // Saves once, after every pointer is up, and only if this gesture changed the size.
            if (pinched) save(size)
        }
    }) { content(tileColumns(maxWidth, size, maxColumns)) }
}

/**
 * A pinch-zoom and pan container. A tap calls [onFullScreen], a double tap toggles 2x zoom, back
 * resets the zoom and then calls [onBack]. [content] gets the scale and the pan.
 */
@Composable
fun ZoomView2(
    modifier: Modifier = Modifier,
    onFullScreen: () -> Unit = {},
    onZoomable: Boolean = true,
    onBack: (() -> Unit)? = null,
    minAutoScale: Float = 1f,
    maxAutoScale: Float = 5f,
    content: @Composable BoxScope.(scale: Float, panX: Float, panY: Float) -> Unit,
) {
    // Starts at scale 1 with no pan; plain remember, so both reset when the activity is recreated.
    var scale by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    // The tap detector is keyed only on onZoomable, so it reads the latest onFullScreen through
    // this state.
    val fullScreen by rememberUpdatedState(onFullScreen)
    // Example: scale 4 and a pinch of 1.5 give 6, clamped to 5 with the defaults. coerceIn throws
    // if minAutoScale is greater than maxAutoScale.
    fun zoomTo(value: Float) {
        scale = value.coerceIn(minAutoScale, maxAutoScale)
        if (scale <= 1f) pan = Offset.Zero
    }
    // Back is handled while zoomed or when onBack is given. The first press resets to 1, which
    // also clears the pan; a later press goes to onBack.
    BackHandler(scale != 1f || onBack != null) { if (scale != 1f) zoomTo(1f) else onBack?.invoke() }
    Box(
        modifier
            .clipToBounds()
            .pointerInput(onZoomable, minAutoScale, maxAutoScale) {
                // With onZoomable false there is no transform detector, so neither pinching nor
                // panning happens.
                if (onZoomable) detectTransformGestures { _, move, zoom, _ ->
                    zoomTo(scale * zoom)
                    // The pan builds up only while the content is zoomed in past 1.
                    if (scale > 1f) pan += move
                }
            }
            .pointerInput(onZoomable) {
                // A tap always calls fullScreen. While a double-tap handler is set,
                // detectTapGestures waits out the double-tap timeout before it reports the single
                // tap. A double tap goes to 2 from scale 1 and back to 1 from any other scale.
                detectTapGestures(
                    onTap = { fullScreen() },
                    onDoubleTap = if (onZoomable) { _ -> zoomTo(if (scale != 1f) 1f else 2f) } else null,
                )
            }
    ) {
        // The transform is applied in the draw layer, so layout and gesture coordinates stay
        // unscaled. The outer clipToBounds keeps the enlarged content inside the container.
        Box(
            Modifier.fillMaxSize().graphicsLayer { scaleX = scale; scaleY = scale; translationX = pan.x; translationY = pan.y },
            contentAlignment = Alignment.Center,
        ) { content(scale, pan.x, pan.y) }
    }
}
