/*
 * Loads a camera's live streams from the server, builds the live and archive list items, picks
 * which of each to show first, and hands them to CameraModel.applyVideoStreams on the main
 * dispatcher. model.liveStreams is set before the archive items are built, because their
 * statistics are looked up in that list. Any exception is logged and ends in ShowVideoStreamsError
 * instead.
 */
package com.pelrafen.an4.ui.camera

import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.api.common.Client
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.Camera
import com.pelrafen.model.VideoStreamInfo
import com.pelrafen.model.axxonnext.Statistic
import com.pelrafen.utils.ui.Loading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal class LoadVideoStreamsCoroutine(
    private val model: CameraModel,
    private val client: Client,
    private val camera: Camera,
    private val targetStorageId: String,
    private val targetPlayerState: Player.State?,
    private val targetTime: Long,
) {
    suspend operator fun invoke() {
        // Streams whose statistics fail validate() are dropped, and the rest are sorted by
        // VideoStreamInfo.compare; that order decides what firstOrNull and lastOrNull pick below.
        try {
            // Loading stream info from server
            model.liveStreams = client.configuration().streams(camera.id)
                .filter { it.stat.validate() }
                .sortedWith(::compareVideoStreams)

            val features = model.features.get(client.server.id, camera.id)

            val archives = camera.archives
            val archiveStreamItems = archives.map { archive ->
                val streamStat = model.liveStreams.firstOrNull {
                    // Matches on the archive id after StringUtils.trimHosts; when no live stream
                    // matches, the item gets a fresh Statistic().
                    it.id == StringUtils.trimHosts(archive.id)
                }?.stat ?: Statistic()

                StreamItem.Archive(archive, streamStat)
            }

            // Select default archive container
            val targetArchiveContainer = archives.firstOrNull {
                it.storageId == targetStorageId }
                ?: archives.firstOrNull { it.storageId == features.storageId }
                ?: archives.firstOrNull { it.isDefault }
                ?: archives.firstOrNull { it.isEmbedded.not() }
                ?: archives.firstOrNull()
            // The container chain falls back from the requested storage to the one saved in
            // features, then the default archive, then the first non-embedded one, then any
            // archive; with no archives, both the container and this item are null.
            val targetArchiveStreamItem = archiveStreamItems
                .firstOrNull { it.archive.storageId == targetArchiveContainer?.storageId }

            val liveStreamItems = model.liveStreams.map { StreamItem.Live(it.id, it.stat) }
            // A saved liveStreamId wins, falling back to the last stream; in multicam mode without
            // one, the first stream is taken. An empty liveStreams list leaves no current live
            // item.
            val defaultStream = if (features.liveStreamId.isNotEmpty()) {
                model.liveStreams.firstOrNull { it.id == features.liveStreamId } ?: model.liveStreams.lastOrNull()
            } else if (model.multicam) {
                model.liveStreams.firstOrNull()
            } else {
                model.liveStreams.lastOrNull()
            }

            val targetLiveStreamItem = liveStreamItems
                .firstOrNull { it.id == defaultStream?.id }
            // Posted as a separate job, so invoke returns without waiting for the UI update.
            model.viewModelScope.launch(Dispatchers.Main) {
                model.applyVideoStreams(
                    liveStreamListItems = liveStreamItems,
                    archiveStreamListItems = archiveStreamItems,

                    currentLiveStreamListItem = targetLiveStreamItem,
                    currentArchiveListItem = targetArchiveStreamItem,

                    targetPlayerState = targetPlayerState,
                    camera = camera,
                    client = client,
                    targetTime = targetTime,
                )
            }
        } catch (error: Exception) {
            Timber.e(error, "error when get resolutions list for camera ${camera.name}")
            model.viewModelScope.launch(Dispatchers.Main) {
                ShowVideoStreamsError(model = model)
            }
        }
    }

    private fun compareVideoStreams(left: VideoStreamInfo, right: VideoStreamInfo): Int =
        VideoStreamInfo.compare(left, right)

}

/** The camera's streams could not be loaded: the player shows its error. */
internal fun ShowVideoStreamsError(model: CameraModel) {
    // Only playerProgress changes; a null timeline state stays null.
    model.stateTimeline.value = model.stateTimeline.value?.copy(playerProgress = Loading.Error())
}
