package com.pelrafen.model

import com.pelrafen.model.axxonnext.Statistic

class VideoStreamInfo(val id: String, val stat: Statistic) {
    override fun toString() = "VideoStreamInfo($id, ${stat.width}x${stat.height}, ${stat.streamType})"

    companion object {
        fun create(id: String, stat: Statistic) = VideoStreamInfo(id, stat)

        /** Smaller pictures first. */
        fun compare(a: VideoStreamInfo, b: VideoStreamInfo): Int =
            (a.stat.width * a.stat.height).compareTo(b.stat.width * b.stat.height)
    }
}
