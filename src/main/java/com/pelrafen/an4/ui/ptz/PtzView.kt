package com.pelrafen.an4.ui.ptz

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.utils.theme.Iconz
import com.pelrafen.api.common.TelemetryActionWrapper
import com.pelrafen.api.common.TelemetryMoveMode
import com.pelrafen.utils.ui.MenuItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/** The camera's telemetry over the video (contentBounds): a step of pan/tilt or zoom each tap. */
@Composable
fun PtzView(cameraId: String, contentBounds: Rect) {
    val scope = rememberCoroutineScope()
    fun move(x: Float, y: Float, zoom: Float) = scope.launch {
        runCatching {
            val telemetry = App.component.clientProvider[App.component.prefs().serverId].first().telemetry()
            telemetry.init(cameraId, 50)
            telemetry.sessionRequest()
            val mode = TelemetryMoveMode.continuous
            TelemetryActionWrapper(mode, {
                if (zoom != 0f) telemetry.zoom()?.move(zoom) else telemetry.panTilt()?.movePanTilt(mode, x, y)
            }, {
                if (zoom != 0f) telemetry.zoom()?.move(0f) else telemetry.panTilt()?.movePanTilt(mode, 0f, 0f)
            }).start()
        }.onFailure { Timber.e(it, "PTZ of $cameraId in $contentBounds") }
    }
    Box(contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            MenuItem(Iconz.KeyboardArrowUp) { move(0f, 1f, 0f) }
            Row(horizontalArrangement = Arrangement.Center) {
                MenuItem(Iconz.KeyboardArrowLeft) { move(-1f, 0f, 0f) }
                MenuItem(Iconz.Remove) { move(0f, 0f, -1f) }
                MenuItem(Iconz.Add) { move(0f, 0f, 1f) }
                MenuItem(Iconz.KeyboardArrowRight) { move(1f, 0f, 0f) }
            }
            MenuItem(Iconz.KeyboardArrowDown) { move(0f, -1f, 0f) }
        }
    }
}
