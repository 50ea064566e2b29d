/*
 * Describes the streams and archives a camera's settings can pick from, and the current choices.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.an4.utils.players.Player
import com.pelrafen.model.VideoStreamInfo
import com.pelrafen.model.axxonnext.CameraList
import com.pelrafen.model.axxonnext.Statistic

/** A live stream or an archive of the camera that the settings offer; name may hold {default}/{embedded}/{noname}. */
sealed class StreamItem(val name: String, val statistic: Statistic) {
    /**
     * The name is WIDTHxHEIGHT when the statistic's width is positive, for example "1920x1080".
     * With a zero width it falls back to the stream id.
     */
    class Live(val id: String, stat: Statistic) :
        StreamItem(stat.takeIf { it.width > 0 }?.let { "${it.width}x${it.height}" } ?: id, stat) {
        constructor(info: VideoStreamInfo) : this(info.id, info.stat)
    }

    class Archive(val archive: CameraList.StreamIdContainer, stat: Statistic = Statistic()) :
        StreamItem(archive.storageDisplayName, stat) {
        /**
         * Read from the statistic on each access. It has the default Statistic unless one is
         * passed in.
         */
        val streamType get() = statistic.playerStreamType()
    }
}

/** The camera's streams and archives, the ones in use, the MJPEG height and the play methods. */
data class CameraSettingsState2(
    val liveStreams: List<StreamItem> = emptyList(),
    val archiveStreams: List<StreamItem> = emptyList(),
    val currentLive: StreamItem.Live? = null,
    val currentArchive: StreamItem.Archive? = null,
    val currentMjpegResolution: Int = 0,
    val playMethods: List<Player.Method> = emptyList(),
)
