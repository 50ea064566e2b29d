/*
 * Loads camera snapshots as bitmaps, either an archive frame at a timestamp or a live frame, with
 * a bitmap cache in front of the server. Each method gets a client for the server id from the
 * provider, builds a cache key from server, stream and request values, and emits a cached bitmap
 * when it is recent enough. Otherwise it fetches one frame, decodes it, stores it in the cache and
 * emits it.
 */
package com.pelrafen.an4.utils.network

import android.graphics.Bitmap
import com.pelrafen.an4.utils.app_settings.Features
import com.pelrafen.an4.utils.cache.BitmapCache
import com.pelrafen.an4.utils.mjpeg.decode
import com.pelrafen.api.common.Client
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.Bounds
import com.pelrafen.model.axxonnext.CameraList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import timber.log.Timber

class ImageLoader(
    private val clientProvider: ClientProvider,
    internal val bitmapCache: BitmapCache,
    private val features: Features,
) {
    fun getArchive(
        serverId: Long,
        archive: CameraList.StreamIdContainer,
        timestamp: Long,
        desiredHeight: Int = 480,
        bounds: Bounds? = null
    ): Flow<Bitmap> = clientProvider.get(serverId).flatMapConcat { client: Client ->
        val intHeight = desiredHeight.takeIf { it > 0 } ?: 2048
        // A height of zero or less is sent to the server as 2048, while the key keeps the raw
        // desiredHeight. So 0 and 2048 map to separate entries, and each height and bounds pair is
        // cached on its own.
        val key = bitmapCache.makeKey(
            client.server.id,
            archive.id,
            archive.storageId,
            timestamp,
            desiredHeight,
            bounds?.toString()
        )
        // Together with take(1), collection ends after the first emitted bitmap.
        flow {
            val cached = bitmapCache.getExpired(key, 1, TimeUnit.DAYS)
            // Cached bitmaps up to one day old are accepted, but only if taller than one pixel.
            if (cached != null && cached.height > 1) {
                Timber.i("🖼 used cached snapshot for key=[$key], h=${cached.height}")
                emit(cached)
            } else {
                val id = StringUtils.trimHosts(archive.id)
                client.media(
                    liveSourceId = id,
                    archSourceId = id,
                    archStorageId = archive.storageId
                ).frameArchive(intHeight, timestamp, bounds).map {
                    // If the decoded bitmap is null, nothing is cached or emitted, and the flow
                    // completes empty.
                    decode(it).bitmap
                }.first()?.also { bitmap ->
                    Timber.i("✰ snapshot loaded ${id}, h=${bitmap.height}")
                    bitmapCache.put(key, bitmap)
                    emit(bitmap)
                }

            }
        }.take(1)
    }

    fun getLive(
        serverId: Long,
        cameraId: String,
        height: Int = 0
    ): Flow<Bitmap> = clientProvider.get(serverId).flatMapConcat { client: Client ->
        val feature = features[client.server.id, cameraId]
        // An empty liveStreamId falls back to the camera id.
        val streamId = feature.liveStreamId.ifEmpty { cameraId }
        // The key has no height, so one live frame is kept per stream whatever height is asked
        // for.
        val key = bitmapCache.makeKey(client.server.id, streamId)
        // Read once per client emission, before the inner flow is collected, and accepted up to
        // one hour old.
        val cached = bitmapCache.getExpired(key, 1, TimeUnit.HOURS)
        flow {
            if (cached != null && cached.width > 1) {
                Timber.i("🖼 used cached snapshot for key=[$key]")
                emit(cached)
            } else client.media(liveSourceId = streamId)
                .frameLive(height)
                .map { decode(it).bitmap }
                .first()?.also { bitmap ->
                    Timber.i("✰ snapshot loaded $streamId")
                    bitmapCache.put(key, bitmap)
                    emit(bitmap)
                }
        }
    }.flowOn(Dispatchers.IO)

    suspend fun getLiveCached(
        serverId: Long,
        cameraId: String,
        height: Int = 0
    ): Bitmap? {
        val client = clientProvider.get(serverId).first()
        val feature = features[client.server.id, cameraId]
        val streamId = feature.liveStreamId.ifEmpty { cameraId }
        val key = bitmapCache.makeKey(client.server.id, streamId)
        // Reads the cache with no age check and returns null when nothing is stored.
        return bitmapCache.get(key)
    }
}
