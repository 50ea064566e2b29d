/*
 * Rescales each drag value as (value + 1) / 2, so -1 gives 0, 0 gives 0.5 and 1 gives 1, before
 * passing it to cursorSpeed.
 */
package com.pelrafen.an4.ui.ptz

import timber.log.Timber

internal class JoystickDragListener(
    private val model: PtzModel,
) : (Float) -> Unit {

    override fun invoke(value: Float) {
        Timber.d("onDrag: $value")
        model.cursorSpeed(
            value.plus(1f).div(2f)
        )
    }
}
