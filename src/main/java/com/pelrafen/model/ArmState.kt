/*
 * Armed flag tied to a Boolean, negated with `!`, looked up by boolean or text.
 */
package com.pelrafen.model

enum class ArmState(val value: Boolean) {
    ARMED(true),
    DISARMED(false);

    operator fun not(): ArmState {
        return if(this == ARMED) DISARMED else ARMED
    }

    companion object {
        /**
         * Only the exact text "CS_Arm" gives ARMED. Any other string gives DISARMED.
         */
        fun fromString(value: String): ArmState {
            return if ("CS_Arm" == value) ARMED else DISARMED
        }

        fun getByValue(value: Boolean): ArmState {
            return if(value) ARMED else DISARMED
        }
    }
}
