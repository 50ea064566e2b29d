/*
 * Lists the current server's bookmarks and opens the camera's archive at one when it is tapped. A
 * ListModel loader fetches the alerts of the last 30 days and keeps only those that carry a review
 * message; each row shows the message, the source name, the reviewer and the alert time.
 */
package com.pelrafen.an4.ui.bookmarks

import android.text.format.DateUtils
import androidx.compose.material.icons.rounded.Bookmarks
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.bumble.appyx.components.backstack.operation.push
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.ListModel
import com.pelrafen.an4.ui.utils.ListScreen
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.currentClient
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.ui.ListItemPro
import kotlinx.coroutines.flow.first

/** How far back the bookmarks are looked for. */
private const val BOOKMARKS_DAYS = 30L

/**
 * The bookmarks of the current server: the messages its reviewers left on the alerts they completed, newest first.
 * One opens its camera's archive at the alert.
 */
@Composable
fun BookmarksView() {
    val serverId = remember { App.component.prefs().serverId }
    val model = screenModel(serverId.toString()) {
        ListModel<AlarmEvent> {
            // The window ends now and starts BOOKMARKS_DAYS days earlier, which is 30 × 86,400,000
            // ms = 2,592,000,000 ms back. Only the first value of the alerts flow is used, and a
            // server without alerts yields an empty list.
            val now = System.currentTimeMillis()
            currentClient().alerts()?.alerts("", now - BOOKMARKS_DAYS * DateUtils.DAY_IN_MILLIS, now, 0, 1000)?.first().orEmpty()
                .filter { it.alertState.message.isNotEmpty() }
        }
    }
    val context = LocalContext.current
    ListScreen(stringResource(R.string.nav_bookmarks), model, iconz.Bookmarks, stringResource(R.string.no_bookmarks)) {
        // Date and time of the alert, formatted for the device's locale.
        val time = DateUtils.formatDateTime(context, it.dateUtc, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        ListItemPro(title = it.alertState.message, caption = "${it.entityName} · ${it.alertState.reviewer} · $time") {
            // Opens the alert's source camera in archive mode at the alert time, on the server
            // read when the screen was composed; with no backstack nothing happens.
            App.backstack?.push(NavTarget.Camera(it.sourceId, targetTime = it.dateUtc, targetState = Player.State.Archive, serverId = serverId))
        }
    }
}
