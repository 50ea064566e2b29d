/*
 * Reads and changes camera arm states on an Axxon Next server through the client arming interface.
 * armingStates first builds the list from the configuration camera list. If that yields nothing,
 * it falls back to the arming API's domain cameras, whose body may be server-sent events or
 * multipart. setArmState maps the state to a command string and reports success from the returned
 * error code.
 */
package com.pelrafen.api.axxonnext

import com.pelrafen.an3.model.axxonnext.arming.ChangeArmStateRequest
import com.pelrafen.an3.model.axxonnext.arming.DomainCameraList
import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.util.StringUtils
import com.pelrafen.api.util.SuperclassExclusionStrategy
import com.pelrafen.api.util.processMultipartResponse
import com.pelrafen.model.ArmState
import com.pelrafen.model.ArmingCamera
import com.google.gson.GsonBuilder
import kotlinx.coroutines.flow.first
import okhttp3.ResponseBody

class AxxonNextArming(
    private val armingApi: AxxonNextApi.CamerasArming,
    private val configurationApi: AxxonNextApi.Configuration,
    private val configuration: AxxonNextConfiguration
) : ClientApi.CamerasArming {

    override suspend fun armingStates(): List<ArmingCamera> {
        val states = armingStatesByCameraList()
        // An empty list, whether there are no cameras or any camera lacks an arm state, triggers
        // the domain-camera fallback.
        if (states.isNotEmpty()) return states
        return armingStatesByDomainCameras()
    }

    private suspend fun armingStatesByCameraList(): List<ArmingCamera> {
        val result = mutableListOf<ArmingCamera>()
        val dto = configurationApi.cameraList("", "", 1000000, "no-cache")
        // Camera list without arm states: caller falls back to domain cameras
        if (dto.cameras.any { it.armState.isEmpty() }) return result
        dto.cameras.forEach {
            val camera = ArmingCamera();
            camera.id = it.accessPoint;
            // The name is looked up by the access point after trimHosts, while id keeps the
            // untrimmed access point.
            camera.name = configuration.getNameById(StringUtils.trimHosts(it.accessPoint))
            camera.active = it.isActivated
            camera.enabled = it.enabled
            camera.armState = ArmState.fromString(it.armState);
            result.add(camera);
        }
        return result
    }

    private suspend fun armingStatesByDomainCameras(): List<ArmingCamera>{
        val result = mutableListOf<ArmingCamera>()
        val response = armingApi.domainCameras();
        val contentType = response.contentType()
        // Only an exact "text/event-stream" content type with no charset parameter takes the SSE
        // path. Any other type, including null, is parsed as multipart, and only the first part is
        // read.
        val resultString = if (contentType?.toString() == "text/event-stream") {
            decodeSseResponse(response)
        }
        else {
            val parts = response.processMultipartResponse()
            parts.first().data.readByteArray().decodeToString()
        }
        val data =
            GsonBuilder()
                .addSerializationExclusionStrategy(SuperclassExclusionStrategy())
                .addDeserializationExclusionStrategy(SuperclassExclusionStrategy())
                .create()
                .fromJson(resultString, DomainCameraList::class.java)
        data.items.forEach {
            val camera = ArmingCamera();
            camera.id = it.accessPoint
            camera.name = it.displayName
            camera.active = it.isActivated
            camera.enabled = it.enabled
            // This path maps the armed value through getByValue, whereas the camera-list path
            // parses a state string.
            camera.armState = ArmState.getByValue(it.armed)
            result.add(camera)
        }
        return result
    }

    /**
     * Returns the payload of the first "data:" line only, so "data: {\"items\":[]}" gives
     * {"items":[]}. If there is no such line, it returns "".
     */
    private fun decodeSseResponse(res: ResponseBody): String {
        res.string().lines().forEach { line ->
            if (line.startsWith("data:")) {
                return line.substring(5).trim()
            }
        }
        return ""
    }

    private fun stateToString(state: ArmState): String =
        when (state) {
            ArmState.ARMED -> {
                "CS_Arm"
            }

            ArmState.DISARMED -> {
                "CS_Disarm"
            }
        }

    override suspend fun setArmState(cameraAp: String, state: ArmState): Boolean {
        val request = ChangeArmStateRequest()
        request.cameraAp = cameraAp
        request.state = stateToString(state)
        val result = armingApi.setArmState(request)
        // Success depends only on grpcErrorCode being 0.
        return result.grpcErrorCode == 0
    }
}
