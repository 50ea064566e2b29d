/*
 * Data for arming: a request that sets one camera access point's arm state, and a camera list with
 * activation, enabled and armed flags.
 */
package com.pelrafen.an3.model.axxonnext.arming

class ChangeArmStateRequest {
    var cameraAp: String = ""
    var state: String = ""
}

class DomainCameraList(val items: List<Item> = emptyList()) {
    class Item(
        val accessPoint: String = "",
        val displayName: String = "",
        val isActivated: Boolean = true,
        val enabled: Boolean = true,
        val armed: Boolean = false,
    )
}
