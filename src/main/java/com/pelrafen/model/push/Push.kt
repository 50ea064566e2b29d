/*
 * Push message model and the bodies, keyed by deviceId, that register a device, clear its pushes,
 * snooze them and ask for a test.
 */
package com.pelrafen.model.push

/**
 * A push message as the app shows it; a test push answers ClientApi.PushNotifications.test. Its notification opens
 * the camera cameraId of the server at timestamp (epoch ms; 0: live).
 */
class PushEvent(
    val id: Int = 0,
    val eventType: String = "",
    val serverLongId: Long = -1,
    val subscribed: Boolean = false,
    val cameraId: String = "",
    val timestamp: Long = 0,
) {
    /**
     * Only the exact lower-case "test" type counts.
     */
    fun isTest() = eventType == TEST

    companion object {
        const val TEST = "test"
    }
}

class PushRegistration(val deviceId: String, val token: String)
class PushClear(val deviceId: String)
/**
 * minutes is the length of the snooze.
 */
class PushSnooze(val deviceId: String, val minutes: Int)
class PushTest(val deviceId: String)
