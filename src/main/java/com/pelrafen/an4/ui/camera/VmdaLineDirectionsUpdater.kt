/*
 * Callback that stores the two VMDA line direction flags as one pair in shared Compose state,
 * left-to-right first, replacing any earlier value.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class VmdaLineDirectionsUpdater(
    private val vmdaLineDirectionsState: MutableState<Pair<Boolean, Boolean>?>
) : Function2<Boolean, Boolean, Unit> {
    override fun invoke(leftToRight: Boolean, rightToLeft: Boolean) {
        vmdaLineDirectionsState.value = leftToRight to rightToLeft
    }
}
