/*
 * Keeps the archive playback speed as an entry of SPEEDS, moved by steps and reset to 1.
 */
package com.pelrafen.an4.ui.camera

/** The archive's playing speed; 1 is real time, negative plays backwards. delta steps through SPEEDS. */
class PlayingSpeed {
    var speed = 1
        private set
    val label get() = "${speed}x"
    val isForward get() = speed > 0

    fun setDefault() {
        speed = 1
    }

    fun delta(delta: Int) {
        // The index is clamped to the ends, and 0 is never a speed. For example, 2 with delta 3
        // gives index 5 + 3 = 8, clamped to 7, so the speed becomes 8. From -1, delta 1 gives 1.
        speed = SPEEDS[(SPEEDS.indexOf(speed) + delta).coerceIn(0, SPEEDS.lastIndex)]
    }

    override fun toString() = label

    companion object {
        val SPEEDS = listOf(-8, -4, -2, -1, 1, 2, 4, 8)
    }
}
