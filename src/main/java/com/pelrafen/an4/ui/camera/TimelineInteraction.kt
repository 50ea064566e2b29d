/*
 * Declares two callback contracts: one the timeline ruler uses to report drags, the visible range,
 * the level and zoom limits, and one the timeline's controls use to drive playback, speed, export
 * and mode. Both carry onExportIntervalChanged, onVisibleIntervalChanged, onVisibleLevelChanged
 * and a zoom-limit call, so a ruler's reports can be passed straight through.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.model.archive.TimeInterval

/** What the ruler reports: the time set by a drag (final at its end), the visible span and level, zoom limits, export edges. */
interface RulerInteraction {
    fun onExportIntervalChanged(interval: TimeInterval)
    /**
     * The ruler's onSetTime carries smoothScroll, while the timeline's onSetTime carries isFinal
     * instead.
     */
    fun onSetTime(rulerTime: Long, smoothScroll: Boolean)
    fun onCanZoom(zoomIn: Boolean, zoomOut: Boolean)
    fun onVisibleIntervalChanged(interval: TimeInterval)
    fun onVisibleLevelChanged(level: ThresholdLevel)
}

/** The timeline's actions, which the camera model carries out (CameraTimelineInteraction). -1: the current time. */
interface TimelineInteraction {
    /**
     * With the default -1, the edge is set from the current time, as the interface's own comment
     * states.
     */
    fun setExportIntervalStart(t: Long = -1L)
    fun setExportIntervalEnd(t: Long = -1L)
    fun exportVideo(active: Boolean)
    fun startExport()
    fun startPlayback()
    fun stopPlayback()
    fun onSetTime(rulerTime: Long, isFinal: Boolean)
    fun onSpeedChange(delta: Int)
    fun toggleSpeaker()
    fun toggleSubtitles()
    fun onExportIntervalChanged(interval: TimeInterval)
    fun stepForward()
    fun stepBackward()
    fun switchPlaybackModeTo(isArchive: Boolean)
    fun onVisibleIntervalChanged(interval: TimeInterval)
    fun onVisibleLevelChanged(level: ThresholdLevel)
    fun onCanZoom(canZoomIn: Boolean, canZoomOut: Boolean)
    fun intervalPrev()
    fun intervalNext()
}
