/*
 * Sends constraint sets to a consumer. ConstraintSetSender takes a snapshot of a layout scope's
 * current constraints: the first one fills two states, and later ones go onto a channel.
 * FixedConstraintSetSender sends the same prebuilt set each time it is invoked.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel
import androidx.constraintlayout.compose.ConstraintSet

class ConstraintSetSender(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) {

    operator fun invoke() {
        // Cloning copies the container object, so later edits to the scope don't change a set that
        // was already handed out.
        val constraintSet = RawConstraintSet(scope.containerObject.clone())
        // The first set initializes both states; later ones go through the channel
        if (start.value == null || end.value == null) {
            start.value = constraintSet
            end.value = start.value
        } else {
            // trySend never suspends, so a set the channel can't accept right now is not
            // delivered.
            channel.trySend(constraintSet)
        }
    }

}

class FixedConstraintSetSender(
    private val channel: Channel<ConstraintSet>,
    private val constraintSet: ConstraintSet
) : () -> Unit {
    override fun invoke() {
        channel.trySend(constraintSet)
    }
}
