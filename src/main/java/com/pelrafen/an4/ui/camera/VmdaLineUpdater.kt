/*
 * Callback that writes a VMDA line's start and end points as one pair into shared Compose state,
 * overwriting the previous line.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.Pair

internal class VmdaLineUpdater(
    private val vmdaLineState: MutableState<Pair<Offset, Offset>?>
) : Function2<Offset, Offset, Unit> {
    override fun invoke(start: Offset, end: Offset) {
        vmdaLineState.value = start to end
    }
}
