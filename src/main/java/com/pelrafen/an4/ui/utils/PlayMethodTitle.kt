/*
 * Maps each play method to its title string. The when has no else, so a new Player.Method constant
 * will not compile until it is mapped here.
 */
package com.pelrafen.an4.ui.utils

import androidx.annotation.StringRes
import com.pelrafen.an4.R
import com.pelrafen.an4.utils.players.Player

@StringRes
fun Player.Method.titleResId(): Int = when (this) {
    Player.Method.MJPEG -> R.string.play_method_mjpeg
    Player.Method.RTSP -> R.string.play_method_rtsp
    Player.Method.MP4_WS -> R.string.play_method_mp4_ws
    Player.Method.MP4_HTTP -> R.string.play_method_mp4_http
}
