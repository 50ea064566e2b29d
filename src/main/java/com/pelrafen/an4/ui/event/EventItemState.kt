/*
 * Holds everything one event entry shows: its text fields, snapshot image, alert status and
 * actions, progress of the snapshot load and video download, and whether live and archive access
 * are allowed.
 */
package com.pelrafen.an4.ui.event

import android.graphics.Bitmap
import com.pelrafen.model.axxonnext.alerts.AlertState
import com.pelrafen.utils.ui.Loading

/**
 * Defaults describe an empty entry, with durationSec at -1 rather than 0; loadingSnapshot is the
 * only var, so it can be reassigned in place, while every other field changes only through copy.
 */
data class EventItemState(
    val type: String = "",
    val source: String = "",
    val time: String = "",
    val dateNtime: String = "",
    val detector: String = "",
    val durationSec: Long = -1,
    val description: String = "",
    val unixTime: Long = 0,
    val image: Bitmap? = null,
    val alertState: AlertState = AlertState(),
    val isAlertInProgress: Boolean = false,
    val isAlertProcessingByMe: Boolean = false,
    val actions: List<Action> = emptyList(),
    var loadingSnapshot: Loading = Loading.Idle,
    val videoDownloading: Loading = Loading.Idle,
    val accessLive: Boolean = true,
    val accessArchive: Boolean = true,
    val watermarkText: String = "",
)
