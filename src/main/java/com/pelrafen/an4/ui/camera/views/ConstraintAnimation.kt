package com.pelrafen.an4.ui.camera.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSet
import kotlinx.coroutines.channels.Channel

/**
 * Listens [channel] for new [androidx.constraintlayout.compose.ConstraintSet]s and animates the
 * layout while receiving them.
 *
 * When [direction] is 1, the incoming set is stored in [endConstraint] and [progress] animates
 * to 1; otherwise it is stored in [startConstraint] and [progress] animates to 0. The direction
 * flips after each finished animation.
 *
 * @param channel the channel, where you send `ConstraintSet`s
 * @param direction the animation direction
 * @param progress the animation progress
 * @param animateChangesSpec the animation rules
 * @param finishedAnimationListener the listener that calls on animation finish
 * @param startConstraint the `ConstraintSet` shown at progress 0
 * @param endConstraint the `ConstraintSet` shown at progress 1
 */
internal suspend fun runConstraintAnimation(
    channel: Channel<ConstraintSet>,
    direction: MutableIntState,
    progress: Animatable<Float, AnimationVector1D>,
    animateChangesSpec: AnimationSpec<Float>,
    finishedAnimationListener: (() -> Unit)?,
    startConstraint: MutableState<ConstraintSet>,
    endConstraint: MutableState<ConstraintSet>
) {
    // The loop ends only when the channel is closed. Each pass suspends until its animation ends,
    // so sets sent meanwhile wait in the channel.
    for (consumedValue in channel) {
        // If another set is already buffered, it replaces the one just received, so a stale layout
        // is not animated. Only one extra item is taken per pass.
        val newestValue = channel.tryReceive().let { result ->
            result.getOrNull() ?: consumedValue
        }

        // Comparison uses equals against the set currently shown.
        when (newestValue) {
            // skip if incoming ConstraintSet is the same as inComposition one
            (if (direction.intValue == 1) startConstraint.value else endConstraint.value) -> continue
        }

        // assign the incoming ConstraintSet to the opposite state in anticipation of the end of
        // the animation
        if (direction.intValue == 1) {
            endConstraint.value = newestValue
        } else {
            startConstraint.value = newestValue
        }

        // main animation logic
        progress.animateTo(
            direction.intValue.toFloat(),
            animateChangesSpec
        )

        // after the animation we need to change the value
        direction.intValue = if (direction.intValue == 1) 0 else 1

        // Runs only after a completed animation, never for a skipped set.
        finishedAnimationListener?.invoke()
    }
}
