package com.pelrafen.an4.ui.camera.views

import androidx.constraintlayout.compose.ConstraintSet
import kotlinx.coroutines.channels.Channel

class ConstraintSetSender(
    private val channel: Channel<ConstraintSet>,
    private val constraintSet: ConstraintSet
) : () -> Unit {
    override fun invoke() {
        // trySend never suspends; a full or closed channel silently drops the set.
        channel.trySend(constraintSet)
    }
}
