/*
 * Builds the arm states of the configured cameras from one armStates call, and arms or disarms one
 * camera through executeAction.
 */
package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi
import com.pelrafen.model.ArmState
import com.pelrafen.model.ArmingCamera

/** Arms and disarms cameras by their ARM and DISARM actions. */
class IntellectArming(private val api: IntellectApi.Actions, private val client: IntellectClient) : ClientApi.CamerasArming {

    /** The cameras the server reports an arm state for. */
    override suspend fun armingStates(): List<ArmingCamera> {
        val states = api.armStates()
        // Only enabled cameras are listed, and those missing from states are dropped. With states
        // {c1: true} and cameras c1 and c2, only c1 comes back, armed, and a false value means
        // disarmed.
        return client.configuration().cameras().filter { states.containsKey(it.id) }.map { camera ->
            ArmingCamera().apply {
                id = camera.id
                name = camera.name
                active = camera.active
                enabled = camera.enabled
                armState = ArmState.getByValue(states[camera.id] == true)
            }
        }
    }

    /**
     * Every state other than ARMED sends DISARM, and the answer is whether the HTTP status
     * succeeded, not the object's new state.
     */
    override suspend fun setArmState(cameraAp: String, state: ArmState) =
        api.executeAction(cameraAp, if (state == ArmState.ARMED) "ARM" else "DISARM", "").isSuccessful
}
