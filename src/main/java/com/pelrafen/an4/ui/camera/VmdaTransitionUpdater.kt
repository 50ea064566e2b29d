/*
 * Callback that stores two VMDA transition rectangles, in argument order, as a single pair in
 * shared Compose state.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlin.Pair

internal class VmdaTransitionUpdater(
    private val vmdaTransitionState: MutableState<Pair<Rect, Rect>?>
) : Function2<Rect, Rect, Unit> {
    override fun invoke(x1: Rect, x2: Rect) {
        vmdaTransitionState.value = x1 to x2
    }
}
