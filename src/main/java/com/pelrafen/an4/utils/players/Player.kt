/*
 * Declares what every player offers. Method lists the play methods each server kind gets and turns
 * a stored method name back into a method.
 */
package com.pelrafen.an4.utils.players

import com.pelrafen.model.Server

/** The player of one camera stream: live, or the archive from a time; snapshots between plays. */
interface Player {
    /** The order matters: deep links pick a state by its index in entries. */
    enum class State(val isPlaying: Boolean) { Live(true), Archive(true), Pause(false), Stopped(false) }

    /** How a stream is played; its name is what prefs.playMethodName stores. */
    enum class Method {
        /**
         * playMethods keeps this order, so a list of choices shows the methods in this order.
         */
        MJPEG, RTSP, MP4_WS, MP4_HTTP;

        /** Played by libVLC from a URL. */
        val isVlc get() = this == RTSP || this == MP4_HTTP

        /** Played by ExoPlayer from the bytes of a websocket. */
        val isWS get() = this == MP4_WS

        /**
         * Example: a server that is not AxxonNext gets MJPEG and MP4_HTTP in multicam, and also
         * RTSP outside it.
         */
        companion object {
            val default = MJPEG

            /**
             * A name that no entry has gives MJPEG.
             */
            fun byName(name: String): Method = entries.firstOrNull { it.name == name } ?: default

            /** The methods a server kind serves; the websocket player is AxxonNext's, RTSP is not offered in multicam tiles. */
            fun playMethods(server: Server, multicam: Boolean): List<Method> = entries.filter {
                (!it.isWS || server.isAxxonNext) && !(multicam && it == RTSP)
            }

            /** The stored method where the server serves it, else the default. */
            fun playMethodByName(server: Server, name: String): Method =
                byName(name).takeIf { it in playMethods(server, false) } ?: default
        }
    }

    val state: State
    /**
     * In PlayerBase, liveSourceId is read for live URLs and snapshots, and archSourceId and
     * archStorageId for archive URLs and frames. A null storage id goes into URLs as an empty
     * string.
     */
    var liveSourceId: String
    var archSourceId: String
    var archStorageId: String?

    fun playLive()
    /** speed: 1 is real time, negative plays backwards. */
    fun playArchive(time: Long, speed: Int)
    /**
     * In the players shown, stop reports onStopPlayback only when something was playing.
     */
    fun stop()
    fun destroy()

    /** A live frame, to Listener.onImage. */
    fun snapshot()
    /** The archive frame at time, to Listener.onImage. */
    fun snapshot(time: Long)
    /** Archive frames at times, one by one to Listener.onImageOfBatch. */
    fun snapshots(times: Set<Long>)

    /**
     * The height is read when the next play or snapshot starts, so a running stream keeps the
     * height it started with.
     */
    fun setDesiredHeight(height: Int)
    fun setKeyframes(keyframes: Boolean)
    fun setSpeakerDesired(desired: Boolean)
    fun setSpeakerEnabled(enabled: Boolean)
    fun updateSpeedForeground()
    fun updateSpeedBackground()
}
