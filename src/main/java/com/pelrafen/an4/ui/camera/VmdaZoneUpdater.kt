/*
 * Callback that replaces the shared nullable VMDA zone state with the given rectangle.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class VmdaZoneUpdater(
    private val vmdaZoneState: MutableState<Rect?>
) : Function1<Rect, Unit> {
    override fun invoke(rect: Rect) {
        vmdaZoneState.value = rect
    }
}
