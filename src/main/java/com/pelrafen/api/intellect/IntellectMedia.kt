package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi
import com.pelrafen.model.Bounds
import com.pelrafen.model.intellect.IntellectDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.HttpUrl

/** Single JPEG frames of a camera, live or recorded. */
class IntellectMedia(private val api: IntellectApi.Archive, private val liveSourceId: String) : ClientApi.Media {

    override fun frameLive(height: Int): Flow<ByteArray> = flow {
        emit(api.frameLive(liveSourceId, height).use { it.bytes() })
    }

    /** bounds crops the frame (fractions of its width and height). */
    override fun frameArchive(height: Int, timestamp: Long, bounds: Bounds?): Flow<ByteArray> = flow {
        val crop = bounds?.let { "${it.left},${it.top},${it.right},${it.bottom}" }
        emit(api.frameArchive(liveSourceId, IntellectDateTime(timestamp), height, crop).use { it.bytes() })
    }
}

/** The MJPEG streams of a camera, to be opened with authentication().header; a camera has one archive, so storageId is not asked. */
class IntellectMediaUrl(private val client: IntellectClient) : ClientApi.MediaUrl {

    private fun media(kind: String, cameraId: String, height: Int) = client.server.url!!.newBuilder()
        .addPathSegments("Media/$kind").addQueryParameter("camId", cameraId).addQueryParameter("height", "$height")

    override fun live(cameraId: String, height: Int): HttpUrl = media("live", cameraId, height).build()

    override fun archive(cameraId: String, storageId: String, time: Long, speed: Float, height: Int): HttpUrl =
        media("archive", cameraId, height).addQueryParameter("time", IntellectDateTime(time).toString())
            .addQueryParameter("speed", "$speed").build()
}
