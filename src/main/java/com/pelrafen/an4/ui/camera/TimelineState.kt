/*
 * Gathers the camera timeline's playback position, mode flags, loading states, time intervals,
 * export and seek permissions and feature visibility into one immutable value.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.utils.ui.Loading

/**
 * Every field has a default, so TimelineState() yields a starting state: time 0, not playing, idle
 * loading, empty intervals and lists, speaker and subtitles HIDDEN, and access, availability and
 * showLive all true. Speed starts as the label of a default PlayingSpeed. As a data class, it is
 * updated through the generated copy, which replaces only the named fields.
 */
data class TimelineState(
    val time: Long = 0L,
    val isPlaying: Boolean = false,
    val isArchive: Boolean = false,
    val playerProgress: Loading = Loading.Idle,
    val archiveLoading: Loading = Loading.Idle,
    val canExportImage: Boolean = false,
    val canExportVideo: Boolean = false,
    val canArchiveFast: Boolean = false,
    val canArchiveRewind: Boolean = false,
    val visibleInterval: TimeInterval = TimeInterval(),
    val archiveInterval: TimeInterval = TimeInterval(),
    val loadingInterval: TimeInterval = TimeInterval(),
    val exportInterval: TimeInterval = TimeInterval(),
    val imagedInterval: TimeInterval = TimeInterval(),
    val allowedPickerRange: TimeInterval = TimeInterval(),
    val eventInterval: TimeInterval = TimeInterval(),
    val intervals: List<TimeInterval> = listOf(),
    val speed: String = PlayingSpeed().label,
    val allowedPickerDays: List<Long> = listOf(),
    val snapshotMarks: List<Long> = listOf(),
    val speaker: CameraFeatureState = CameraFeatureState.HIDDEN,
    val subtitles: CameraFeatureState = CameraFeatureState.HIDDEN,
    val accessLive: Boolean = true,
    val accessArchive: Boolean = true,
    val hasLive: Boolean = true,
    val hasArchive: Boolean = true,

    val restartVideoDelay: Int = 0,
    val featuresLoaded: Boolean = false,
    val loadingSnapshots: Loading = Loading.Idle,
    val tooltipTime: Long = 0L,
    val showLive: Boolean = true,
    val showListeningIcon: Boolean = true,
    val collapsed: Boolean = false,
)
