/*
 * Holds the state for one camera view as a single data class whose defaults describe an empty,
 * active, enabled camera with live and archive access, playing over MP4_HTTP and not yet loading.
 */
package com.pelrafen.an4.ui.camera

import android.graphics.Bitmap
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.common.util.UnstableApi
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.an4.utils.players.PlayerBase
import com.pelrafen.an4.utils.video.exo.BufferDataSource
import com.pelrafen.an4.utils.video.vlc.RotationAngle
import com.pelrafen.model.CameraInfo
import com.pelrafen.utils.ui.Loading

/**
 * Each construction without a dewarpImage allocates a fresh 16 by 9 ARGB_8888 bitmap, while copy()
 * keeps the same features map instance, so changing that map in one copy is seen by all; keyframes
 * is the one var and can change without a copy.
 */
@OptIn(UnstableApi::class)
data class CameraViewState(
    val cameraId: String = "",
    val name: String = "",
    val subtitles: String = "",
    val dewarpImage: Bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888),
    val video: VideoState? = null,
    val rotationAngle: RotationAngle = RotationAngle.ANGLE_0,
    val info: PlayerBase.Info = PlayerBase.Info(),
    val active: Boolean = true,
    val enabled: Boolean = true,
    val downloadPreviews: Boolean = false,
    val startExportBundle: Bundle? = null,
    val features: SnapshotStateMap<Feature, Boolean> = mutableStateMapOf(),
    val loading: Loading = Loading.Idle,
    val deepLink: String = "",
    val accessLive: Boolean = true,
    val accessArchive: Boolean = true,
    val watermarkText: String = "",
    val showGotoNeighbors: Boolean = false,
    var keyframes: Boolean? = null,
    val playMethod: Player.Method = Player.Method.MP4_HTTP,
    val playMethods: List<Player.Method> = emptyList(),
    val buffer: BufferDataSource.Bounds = BufferDataSource.Bounds(),
    val urlToShare: String = "",
    val cameraInfo: CameraInfo? = null,
    val playerTimeText: String = "",
)
