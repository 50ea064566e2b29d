/*
 * Saves the stream lists and selections into settings state, then picks live or archive playback
 * from the requested player state, falling back to the other mode when the camera's access forbids
 * the requested one. Live and Pause take the live route, and every other state, null included,
 * takes the archive route. The model is marked initialized at the end in every case.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.an4.utils.players.Player
import com.pelrafen.api.common.Client
import com.pelrafen.model.Camera

import timber.log.Timber

internal fun CameraModel.applyVideoStreams(
    liveStreamListItems: List<StreamItem.Live>,
    archiveStreamListItems: List<StreamItem.Archive>,
    currentLiveStreamListItem: StreamItem.Live?,
    currentArchiveListItem: StreamItem.Archive?,
    targetPlayerState: Player.State?,
    camera: Camera,
    client: Client,
    targetTime: Long
) {
    // A null settings state stays null, since copy only runs on a non-null value.
    stateSettings.value = stateSettings.value?.copy(
        liveStreams = liveStreamListItems,
        archiveStreams = archiveStreamListItems,
        currentLive = currentLiveStreamListItem,
        currentArchive = currentArchiveListItem
    )
    when (targetPlayerState) {
        Player.State.Live,
        Player.State.Pause -> {
            if (camera.access.canSeeLive()) {
                onLiveStreamChosen(client, camera, currentLiveStreamListItem)
                stateTimeline.value = stateTimeline.value?.copy(
                    isArchive = false
                )
                // Pause stays on the live stream but shows a single frame through snapshot instead
                // of playing.
                when (targetPlayerState) {
                    Player.State.Live -> player.playLive()
                    Player.State.Pause -> player.snapshot()
                    else -> Unit
                }
            } else {
                Timber.w("Camera ${camera.id}: live video access denied")
                if (camera.access.canSeeArchive()) {
                    Timber.w("\tchange to ARCHIVE as fallback")
                    onArchiveStreamChosen(client, camera, currentArchiveListItem)
                    stateTimeline.value = stateTimeline.value?.copy(
                        isArchive = true
                    )
                    // This fallback shows a frame at the current time, not at targetTime.
                    player.snapshot(now())
                }
            }
        }

        else -> {
            if (camera.access.canSeeArchive()) {
                onArchiveStreamChosen(client, camera, currentArchiveListItem)
                // time is assigned before the timeline copy, so the timeline and the player calls
                // both use targetTime. A null target state sets time but starts no playback.
                time = targetTime
                stateTimeline.value = stateTimeline.value?.copy(
                    time = this.time,
                    isArchive = true
                )
                when (targetPlayerState) {
                    Player.State.Archive -> player.playArchive(time, 1)
                    Player.State.Stopped -> player.snapshot(time)
                    else -> Unit
                }
            } else {
                Timber.w("Camera ${camera.id}: archive video access denied")
                if (camera.access.canSeeLive()) {
                    Timber.w("\tchange to LIVE as fallback")
                    stateTimeline.value = stateTimeline.value?.copy(
                        isArchive = false
                    )
                    onLiveStreamChosen(client, camera, currentLiveStreamListItem)
                    player.playLive()
                }
            }
        }
    }

    // Set even when access allows neither mode and no stream was chosen.
    isInitialized = true
}
