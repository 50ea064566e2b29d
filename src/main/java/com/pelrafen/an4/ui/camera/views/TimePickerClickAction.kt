/*
 * Wraps a callback supplied by the caller as a no-argument action that calls it.
 */
package com.pelrafen.an4.ui.camera.views

class TimePickerClickAction(
    private val onTimePickerClick: () -> Unit
) : () -> Unit {

    override fun invoke() {
        onTimePickerClick.invoke()
    }
}
