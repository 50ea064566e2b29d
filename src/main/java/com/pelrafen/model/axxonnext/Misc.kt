/*
 * Small AxxonNext wire holders: the licence, the gRPC authentication wrapper, a camera-state
 * request and the hits of an archive search.
 */
package com.pelrafen.model.axxonnext

import com.pelrafen.model.Bounds
import com.pelrafen.model.axxonnext.auth.AuthenticateRequest

/** The server's licence (Statistics/license): validUntil is a server time, empty when it does not expire. */
class LicenseInfo(val product: String = "", val serial: String = "", val validUntil: String = "")

/**
 * Nests the login request one level deeper, under the key authenticateRequest.
 */
data class GrpcAuthenticateRequest(val authenticateRequest: AuthenticateRequest)

class CameraState {
    class Request {
        /**
         * Starts empty until the caller fills in the ids.
         */
        var includeCameraIds: List<String> = emptyList()
    }
}

/** A hit of an archive search (faces, plates). */
class SearchEvent(
    val origin: String = "",
    val time: AxxonNextDateTime = AxxonNextDateTime(0),
    val accuracy: Float = 0f,
    val position: Bounds = Bounds(),
    val plates: List<String> = emptyList(),
)
