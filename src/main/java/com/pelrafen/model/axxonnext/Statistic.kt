/*
 * Server figures: per-stream video statistics, web server totals and host load. A Statistic counts
 * as valid only once its stream type is known. makeFake builds one directly from a type and a
 * port.
 */
package com.pelrafen.model.axxonnext

/** What the server says about one video stream. */
open class Statistic {
    var width: Int = 0
    var height: Int = 0
    var streamType: StreamType = StreamType.UNKNOWN
    /**
     * -1 until a port is given.
     */
    var port: Int = -1

    /** The type the player is chosen by; a subclass may report another one. */
    open fun playerStreamType(): StreamType = streamType

    /**
     * The default UNKNOWN fails, so a statistic whose type was never filled in is rejected.
     */
    fun validate() = streamType != StreamType.UNKNOWN

    enum class StreamType(val isH26x: Boolean) { UNKNOWN(false), MJPEG(false), H264(true), H265(true), RTSP(true) }

    companion object {
        /**
         * Only the type and the port are set; width and height stay 0.
         */
        fun makeFake(type: StreamType, port: Int) = Statistic().apply {
            streamType = type
            this.port = port
        }
    }
}

/** What a server has served since it started (Statistics/webserver): uptime in seconds, bytes out, open video streams, requests. */
open class WebServerStatistics(
    val uptime: Long = 0,
    val bytesOut: Long = 0,
    val bytesOutPerSecond: Long = 0,
    val streams: Int = 0,
    val requests: Long = 0,
    val requestsPerSecond: Double = 0.0,
)

/** The load of one host of a server (Statistics/hardware): network and CPU usage in percent. */
class HostHardware(val name: String = "", val netMaxUsage: String = "", val totalCPU: String = "")
