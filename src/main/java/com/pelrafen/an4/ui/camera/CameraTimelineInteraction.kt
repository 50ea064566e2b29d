/*
 * Handles timeline gestures and buttons for a camera screen. It reads and changes the shared
 * CameraModel passed in as owner, then publishes new copies of owner's state holders stateTimeline
 * and _state. The export handlers snap a chosen time to a whole minute and keep the interval's
 * earlier length, capped at exportIntervalMaxLenMs. startExport later turns that interval, or a
 * single time, into a Bundle for the screen. The ruler, step and speed handlers move owner.time
 * and call back into owner for playback, snapshots and archive loading. The interval jumps open a
 * flow from clientProvider, fetch frames in a search window, move the time to the result and then
 * resume playback or take a snapshot; each new jump cancels the one still running.
 */
package com.pelrafen.an4.ui.camera

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.utils.players.PlayerBase
import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.utils.ui.Loading
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Keeps no state besides owner, so each handler works only through owner's fields and methods.
 */
internal class CameraTimelineInteraction(private val owner: CameraModel) :
    TimelineInteraction {

    override fun setExportIntervalStart(t: Long) {
        owner.analytics.timelineAction("setExportIntervalStart")
        // A value of -1 means the owner's current time is used instead of a ruler position.
        val time = if (t != -1L) {
            t
        } else {
            owner.time
        }
        // The old length is read before begin moves, so the interval keeps its size while it
        // slides. A length above exportIntervalMaxLenMs is cut down to that cap.
        val length = owner.exportInterval.length
        // Rounds down to a whole minute. For example, t = 125000 gives begin 120000; with a length
        // of 300000 and a cap of 180000, end becomes 300000.
        owner.exportInterval.begin = time - (time % 60000)
        owner.exportInterval.end = owner.exportInterval.begin + min(
            length,
            owner.exportIntervalMaxLenMs
        )
        owner.stateTimeline.value = owner.stateTimeline.value?.copy(
            exportInterval = owner.exportInterval.moved(1)
        )

        Timber.d("fei setExportIntervalStart: ${Date(t)}, exportInterval=${owner.exportInterval}")
    }

    override fun setExportIntervalEnd(t: Long) {
        owner.analytics.timelineAction("setExportIntervalEnd")
        val time = if (t != -1L) {
            t
        } else {
            owner.time
        }
        val length = owner.exportInterval.length
        // Here end is the anchor. For example, t = 610000 snaps end to 600000, and a kept length
        // of 120000 puts begin at 480000.
        owner.exportInterval.end = time - (time % 60000)
        owner.exportInterval.begin =
            owner.exportInterval.end -
                    min(length, owner.exportIntervalMaxLenMs)
        owner.stateTimeline.value = owner.stateTimeline.value?.copy(
            exportInterval = owner.exportInterval.moved(1)
        )
        Timber.d("setExportIntervalEnd: ${Date(t)}, exportInterval=${owner.exportInterval}")
    }

    override fun exportVideo(active: Boolean) {
        owner.analytics.timelineAction("enterExport")
        // Passing null leaves edit mode, while true selects the export feature.
        owner.editMode(if (active) Feature.Export else null)
    }

    override fun startExport() {
        owner.analytics.timelineAction("export media")
        // Without a current archive, nothing is exported and _state stays unchanged.
        val archive = owner.stateSettings.value?.currentArchive?.archive ?: return
        val cameraId = StringUtils.trimHosts(archive.id)
        val storageId = archive.storageId
        owner._state.value = owner.state.value?.copy(
            startExportBundle = Bundle().apply {
                putString("cameraId", cameraId)
                putString("storage_id", StringUtils.withHosts(storageId))
                // Uses the current wall-clock milliseconds, so two requests with the same camera
                // and interval still produce bundles that differ.
                putLong("counter", Date().time)
                // A non-empty export interval asks for an mp4 clip from begin to end. Otherwise a
                // single jpg frame at owner.time is requested, and no end key is written.
                if (owner.exportInterval.isNotEmpty()) {
                    putLong("begin", owner.exportInterval.begin)
                    putLong("end", owner.exportInterval.end)
                    putString("type", "VIDEO")
                    putString("format", "mp4")
                } else {
                    putLong("begin", owner.time)
                    putString("type", "IMAGE")
                    putString("format", "jpg")
                }
            }
        )
    }

    override fun startPlayback() {
        owner.startPlayback()
    }

    override fun stopPlayback() {
        owner.stopPlayback()
        // Every stop from the timeline, including the one triggered by dragging the ruler, is
        // followed by owner.snapshot().
        owner.snapshot()
    }

    override fun onSetTime(rulerTime: Long, isFinal: Boolean) {
        Timber.v("setTimeByRuler, time=${Date(rulerTime)}, final=${isFinal}")
        // isFinal is true for a released ruler and false for one still being dragged. The flag is
        // stored on owner before either branch runs.
        owner.isTimeFinal = isFinal
        if (isFinal) {
            // The time is clamped so it never passes owner.now(), but showTimeOnLine receives the
            // unclamped rulerTime.
            owner.time = rulerTime.coerceAtMost(owner.now())
            owner.showTimeOnLine(rulerTime)

            owner.loadArchiveIfNeed()
            owner.snapshot()
        } else {
            // Dragging halts a running playback, and stopPlayback() also takes a snapshot.
            if (owner.isPlaying()) {
                stopPlayback()
            }

            // The distance is absolute. For example, with snapshots at 1000 and 5000 and the ruler
            // at 2500, the one at 1000 wins (1500 away versus 2500). An empty list gives null, and
            // nothing is shown.
            if (owner.state.value?.downloadPreviews == true) {
                // preview the stored snapshot closest to the ruler position
                val closest = owner.snapshots.minByOrNull {
                    abs(it.dateUtc - rulerTime)
                }

                closest?.let {
                    val df = owner.df
                    owner._state.value = owner.state.value?.copy(
                        info = PlayerBase.Info(
                            title = "snapshot",
                            resolution = "${it.bitmap?.getWidth()}x${it.bitmap?.getHeight()}",
                            timestamp = df.format(Date(it.dateUtc))
                        )
                    )
                    // A snapshot without a bitmap shows owner.emptyBitmap instead.
                    owner.showImage(it.bitmap ?: owner.emptyBitmap)
                }
            } else {
                // Without previews, the position goes to manualTimeUpdatingFlow through the
                // non-suspending tryEmit, so the drag handler does not wait.
                owner.manualTimeUpdatingFlow.tryEmit(rulerTime)
            }
        }
    }

    override fun onSpeedChange(delta: Int) {
        // The speed is changed first and checked afterwards. A negative speed without
        // canArchiveRewind, or a positive one without canArchiveFast, falls back to the default.
        // When stateTimeline holds null, no check runs and it stays null.
        owner.speed.delta(delta)
        owner.analytics.timelineAction("speed: ${owner.speed}")
        val state = owner.stateTimeline.value
        if (state != null && owner.speed.speed < 0 && !state.canArchiveRewind) {
            owner.speed.setDefault()
        } else if (owner.speed.speed > 0 && state != null && !state.canArchiveFast) {
            owner.speed.setDefault()
        }
        owner.stateTimeline.value = state?.copy(speed = owner.speed.label)

        // The players take the speed when they start, so a playing archive restarts at the new one.
        if (owner.isPlaying()) {
            owner.jumpTo(owner.time)
        }
    }

    /**
     * Flips the saved preference and shows the state read back through owner.isSpeakerEnabled().
     * The new value is then passed to both setSpeakerDesired and setSpeakerEnabled.
     */
    override fun toggleSpeaker() {
        owner.analytics.timelineAction("speaker")
        val enable = !owner.prefs.isSpeakerEnabled
        owner.prefs.isSpeakerEnabled = enable
        owner.stateTimeline.value = owner.stateTimeline.value?.copy(
            speaker = if (owner.isSpeakerEnabled()) {
                CameraFeatureState.ENABLED
            } else {
                CameraFeatureState.DISABLED
            }
        )
        owner.player.setSpeakerDesired(enable)
        owner.player.setSpeakerEnabled(enable)
    }

    override fun toggleSubtitles() {
        owner.analytics.timelineAction("subtitles")
        // Only DISABLED turns into ENABLED; any other value, ENABLED included, becomes DISABLED.
        owner.stateTimeline.value = owner.stateTimeline.value?.copy(
            subtitles = if (owner.stateTimeline.value?.subtitles == CameraFeatureState.DISABLED)
                CameraFeatureState.ENABLED
            else
                CameraFeatureState.DISABLED
        )
        Timber.d("toggleSubtitles to ${owner.stateTimeline.value?.subtitles}")
    }

    override fun onExportIntervalChanged(interval: TimeInterval) {
        // Stores the incoming interval through set() into owner.exportInterval. This is the same
        // object that the export start and end handlers and startExport read.
        owner.exportInterval.set(interval)
        owner.stateTimeline.value = owner.stateTimeline.value?.copy(
            exportInterval = owner.exportInterval.moved(1)
        )
    }

    override fun stepForward() {
        // Moves by owner.stepSizeMs from the current time. No range limit is applied here; any
        // bounds are left to jumpTo.
        owner.jumpTo(owner.time + owner.stepSizeMs)
        owner.analytics.timelineAction("stepForward")
    }

    override fun stepBackward() {
        owner.jumpTo(owner.time - owner.stepSizeMs)
        owner.analytics.timelineAction("stepBackward")
    }

    override fun switchPlaybackModeTo(isArchive: Boolean) {
        // Without a client or a camera, the switch is dropped before any analytics call.
        val client = owner.client ?: return
        val camera = owner.camera ?: return
        owner.analytics.timelineAction("switch to archive: ${!isArchive}")
        val timeline = owner.stateTimeline.value
        // Asking for the mode already shown does nothing. A null timeline never matches, so the
        // switch continues in that case.
        if (isArchive == timeline?.isArchive) {
            return
        }

        // A null hasArchive or hasLive counts as available; only an explicit false blocks the
        // switch.
        if ((isArchive && owner.stateTimeline.value?.hasArchive != false)
            || (!isArchive && owner.stateTimeline.value?.hasLive != false)
        ) {
            // Even an available stream is refused when the camera's access denies that mode.
            if (isArchive && camera.access.canNotSeeArchive()
                || !isArchive && camera.access.canNotSeeLive()
            ) {
                Timber.w("Camera ${camera.id}: isArchive=$isArchive video access denied")
                return
            }
            // The new mode is published first, with progress idle and the restart delay at zero.
            // Then restartsCounter is reset to restartsCount and the pending restart job is
            // cancelled, so a restart scheduled for the old stream is dropped.
            owner.stateTimeline.value = owner.stateTimeline.value?.copy(
                isArchive = isArchive,
                playerProgress = Loading.Idle,
                restartVideoDelay = 0
            )
            owner.restartsCounter = owner.restartsCount
            owner.jobVideoRestartDelay.cancel()
            // Live needs an explicit playLive() after the stream is chosen, while the archive path
            // passes true to onArchiveStreamChosen instead.
            if (!isArchive) {
                Timber.d("switch to live")
                owner.onLiveStreamChosen(
                    client, camera, owner.stateSettings.value?.currentLive
                )
                owner.player.playLive()
            } else {
                Timber.d("switch to archive")
                owner.onArchiveStreamChosen(
                    client, camera, owner.stateSettings.value?.currentArchive,
                    true
                )
            }
        } else {
            Timber.w("Camera ${camera.id}: isArchive=$isArchive video can not be played")
        }
    }

    override fun onVisibleIntervalChanged(interval: TimeInterval) {
        // Each change of the visible range may load more archive data and snapshots; the IfNeed
        // calls decide whether anything is fetched.
        owner.visible.set(interval)
        owner.loadArchiveIfNeed()
        owner.loadSnapshotsIfNeed()
    }

    override fun onVisibleLevelChanged(level: ThresholdLevel) {
        Timber.i("onVisibleLevelChanged to %s", level.name)
        // Repeating the current level does nothing.
        if (owner.loadableLevel == level) {
            return
        }
        // Resetting loaded before loadArchiveIfNeed makes the archive load again at the new level.
        // Snapshot coverage is also cleared, and snapshots are reloaded for the whole visible
        // range without the IfNeed check.
        owner.loaded = TimeInterval.empty()
        owner.loadableLevel = level
        owner.loadArchiveIfNeed()
        owner.imagedInterval.clear()
        owner.loadSnapshots(owner.visible)
    }

    /**
     * The zoom limits are only logged; neither flag changes any state.
     */
    override fun onCanZoom(canZoomIn: Boolean, canZoomOut: Boolean) {
        Timber.v("setCanZoom")
    }

    override fun intervalPrev() {
        owner.analytics.timelineAction("intervalPrev")
        val archiveState = owner.stateSettings.value
            ?.currentArchive?.archive ?: return
        val archiveCameraId: String = StringUtils.trimHosts(archiveState.id)

        val storageId = archiveState.storageId
        Timber.i("feix load prev interval...")
        val playing = owner.isPlaying()
        if (playing) {
            stopPlayback()
        }

        // The search window reaches back from owner.time by 10000 steps of the next smaller level.
        // For example, if smaller().seconds is 60, the window spans 600000 s. dateBegin holds the
        // current time, dateEnd holds the earlier point, and the frame step is negative.
        val interval = owner.loadableLevel.smaller()
        val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.timeInMillis = owner.time
        calendar.add(Calendar.SECOND, -1 * interval.seconds.toInt() * 10000)
        val searchInterval = TimeInterval(
            dateBegin = owner.time,
            dateEnd = calendar.timeInMillis
        )

        // Cancelling the previous jump first stops an older, slower request from moving the time
        // after this one.
        owner.archiveIntervalJumping.cancel()

        // Each client the provider emits triggers a getFrames call over the window, with the step
        // in milliseconds and the clip in seconds, both taken from the smaller level. Errors are
        // logged in catch and end the flow.
        owner.archiveIntervalJumping = owner.clientProvider.get(serverId = owner.serverId)
            .map {
                Timber.v("loading prev interval...")
                it.getFrames(
                    archiveCameraId = archiveCameraId,
                    interval = searchInterval,
                    step = -1000 * owner.loadableLevel.smaller().seconds,
                    filterData = mapOf(
                        "emulate_corruption" to "setup_offset_tmp:0",
                        "clip" to owner.loadableLevel.smaller().seconds.toString(),
                        "preRoll" to "0"
                    ),
                    storageId = StringUtils.withHosts(storageId)
                )
            }
            .map { Res.Success(it) }
            .onEach { f ->
                when (f) {
                    is Res.Success -> {
                        Timber.i("onEach Res.Success")
                        // In archive mode the time goes to the returned frame's dateUtc; otherwise
                        // it falls back to the start of the visible range.
                        if (owner.stateTimeline.value!!.isArchive) {
                            owner.time = f.data.dateUtc
                        } else {
                            owner.time = owner.visible.begin
                        }
                        owner.showTimeOnLine(owner.time)

                        // Playback resumes only if it was running before the jump; otherwise the
                        // new position gets a snapshot.
                        if (playing) {
                            owner.startPlayback()
                        } else {
                            owner.snapshot()
                        }
                        Timber.v("onEach Res.Success, $f")
                    }
                    else -> Unit
                }
            }
            .catch { e ->
                Timber.e(e, "error prev msg")
            }
            .launchIn(owner.viewModelScope)
    }

    override fun intervalNext() {
        owner.analytics.timelineAction("intervalNext")
        val archiveState = owner.stateSettings.value
            ?.currentArchive?.archive ?: return
        val archiveCameraId: String = StringUtils.trimHosts(archiveState.id)

        val storageId = archiveState.storageId
        val playing = owner.isPlaying()
        if (playing) {
            stopPlayback()
        }
        // Mirrors intervalPrev: the window reaches forward by the same 10000 smaller-level steps,
        // and the frame step is positive.
        val interval = owner.loadableLevel.smaller()
        val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.timeInMillis = owner.time
        calendar.add(Calendar.SECOND, interval.seconds.toInt() * 10000)
        val searchInterval = TimeInterval(
            dateBegin = owner.time,
            dateEnd = calendar.timeInMillis
        )
        Timber.i("feix load next interval in $searchInterval")
        owner.archiveIntervalJumping.cancel()

        owner.archiveIntervalJumping = owner.clientProvider.get(serverId = owner.serverId)
            .map {
                Timber.v("loading next interval...")
                it.getFrames(
                    archiveCameraId = archiveCameraId,
                    interval = searchInterval,
                    step = 1000 * owner.loadableLevel.smaller().seconds,
                    filterData = mapOf(
                        "emulate_corruption" to "setup_offset_tmp:0",
                        "clip" to owner.loadableLevel.smaller().seconds.toString(),
                        "preRoll" to "0"
                    ),
                    storageId = StringUtils.withHosts(storageId)
                )
            }
            .map { Res.Success(it) }
            .onEach { f ->
                when (f) {
                    is Res.Success -> {
                        Timber.i("onEach Res.Success")
                        if (owner.stateTimeline.value!!.isArchive) {
                            owner.time = f.data.dateUtc
                        } else {
                            // Outside archive mode, the jump lands at the end of the visible
                            // range.
                            owner.time = owner.visible.end
                        }
                        owner.showTimeOnLine(owner.time)

                        if (playing) {
                            owner.startPlayback()
                        } else {
                            owner.snapshot()
                        }
                        Timber.v("onEach Res.Success, $f")
                    }
                    else -> Unit
                }
            }
            .catch { e ->
                Timber.e(e, "error prev msg")
            }
            .launchIn(owner.viewModelScope)
    }
}

/** A request's result. */
sealed class Res<out T> {
    /**
     * The only result case; it carries the fetched value to the onEach handlers, whose else branch
     * does nothing.
     */
    class Success<T>(val data: T) : Res<T>()
}
