/*
 * Lists each camera of the current server with the size and type of its streams, through ListModel
 * and ListScreen. The load asks the current client for statistics and configuration, then matches
 * streams to cameras by id.
 */
package com.pelrafen.an4.ui.statistics

import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.ListModel
import com.pelrafen.an4.ui.utils.ListScreen
import com.pelrafen.an4.ui.utils.currentClient
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.ListItemPro

/** A camera and its streams, e.g. "1280x720 MJPEG". */
class CameraStatistics(val name: String, val streams: List<String>)

/** The cameras of the current server with the statistics of their streams; empty where the server gives none. */
@Composable
fun StatisticsView() {
    /**
     * Read once, so the screen keeps the server it opened with. The model key is that id, which
     * gives each server its own model.
     */
    val serverId = remember { App.component.prefs().serverId }
    val model = screenModel(serverId.toString()) {
        ListModel {
            val client = currentClient()
            // Null statistics count as no streams, so every camera is dropped and the empty text
            // shows.
            val streams = client.statistics()?.streams().orEmpty()
            client.configuration().cameras().map { camera ->
                CameraStatistics(camera.name, streams.filter { it.id in camera.streams }.map { "${it.stat.width}x${it.stat.height} ${it.stat.streamType}" })
            }.filter { it.streams.isNotEmpty() }
        }
    }
    ListScreen(stringResource(R.string.nav_statistics), model, iconz.BarChart, stringResource(R.string.no_statistics)) {
        ListItemPro(title = it.name, caption = it.streams.joinToString("\n")) {}
    }
}
