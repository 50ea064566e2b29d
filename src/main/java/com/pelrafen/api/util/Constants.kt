/*
 * Holds app-wide settings in nested objects: minimum server versions, the reconnect delay, intent
 * action names, the retry count, network timeouts, telemetry action and mode strings, wear
 * argument keys with goto commands, and push payload keys with their time format. Most values are
 * read-only, but several are var.
 */
package com.pelrafen.api.util

object Constants {

    val MinAxxonNextVersion = "3.6.6"
    val MinIntellectVersion = "4.9.0"
    val autoConnectDelaySeconds = 5

    val actionWearGotoCommand = "com.pelrafen.an.actionWearGotoCommand"
    val actionPushGotoCommand = "com.pelrafen.an.actionPushGotoCommand"
    val extraFpValidated = "extraFpValidated"

    /**
     * This is a var, so any code can change the retry count at runtime for every later reader.
     */
    var networkRetryCount = 3
    val EVENTS_LIMIT: Int = 5

    /**
     * The direct fields of Timeouts are var and can be retuned at runtime; units are not recorded
     * here, and tutorStartDelay is a Long unlike the others.
     */
    object Timeouts {
        var telemetrySessionKeepAlive: Int = 5
        var serverStatisticsUpdateDelay: Int = 2
        var rtspRetryDelay: Int = 3
        var tutorStartDelay: Long = 1_000L

        object StreamApi {
            val Write: Long = 5
            val Read: Long = 30
            val Connect: Long = 5
        }

        object RestApi {
            const val Connect: Long = 20
            const val Read: Long = 60
            const val Write: Long = 10
        }
    }

    object Telemetry {
        object Actions {
            var tilt: String = "tilt"
            var pan: String = "pan"
            var zoom: String = "zoom"
            var focus: String = "focus"
            var iris: String = "iris"
        }

        object Modes {
            var absolute: String = "absolute"
            var relative: String = "relative"
            var continuous: String = "continuous"
        }
    }

    object Wear {
        object Args {
            const val command: String = "command"
            const val cameraId: String = "camera_id"
            const val serverId: String = "server"
            const val rect: String = "rect"

            const val int0: String = "int0"
            const val int1: String = "int1"
            const val int2: String = "int2"

            const val time: String = "time"
        }

        enum class GotoCommand {
            GOTO_LIVE,
            GOTO_ARCHIVE,
            GOTO_MAP,
            GOTO_PLAN,
            SEARCH_FACE
        }
    }

    object Push {
        val eventSource = "eventSource"
        val eventType = "eventType"
        val cameraName = "cameraName"
        val time = "time"

        val serverName = "serverName"
        /**
         * Several key strings differ from their property names, so code that builds or reads
         * payloads must use these values.
         */
        val serverLocalId = "usp"
        val serverCloudId = "serverId"
        val cameraId = "cameraId"

        val messageId = "messageId"

        /**
         * T and Z are quoted literals, so this pattern matches them as fixed text and reads no
         * zone offset; six fractional digits are expected.
         */
        val timeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"
    }
}
