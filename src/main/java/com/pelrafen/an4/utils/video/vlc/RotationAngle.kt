/*
 * Lists the four clockwise quarter turns and maps degrees, steps and stored values to them; for
 * example, next(-1) from ANGLE_0 wraps to ANGLE_270.
 */
package com.pelrafen.an4.utils.video.vlc

/** The rotation of a camera's picture, clockwise; value (the degrees) is what Features stores. */
enum class RotationAngle(val degrees: Int) {
    ANGLE_0(0), ANGLE_90(90), ANGLE_180(180), ANGLE_270(270);

    val value get() = degrees

    /** Width and height trade places. */
    val swap get() = this == ANGLE_90 || this == ANGLE_270

    /** The next angle in direction (+1 clockwise, -1 back), round. */
    fun next(direction: Int) = entries[(ordinal + direction).mod(entries.size)]

    companion object {
        val ALL_DEGREES = entries.map { it.degrees }

        /**
         * Degrees are taken mod 360: -90 gives ANGLE_270, 450 gives ANGLE_90 and 45 gives ANGLE_0.
         * valueOf matches exactly, so valueOf(450) is ANGLE_0.
         */
        fun ofDegrees(d: Int) = entries.firstOrNull { it.degrees == d.mod(360) } ?: ANGLE_0

        fun valueOf(v: Int) = entries.firstOrNull { it.value == v } ?: ANGLE_0
    }
}
