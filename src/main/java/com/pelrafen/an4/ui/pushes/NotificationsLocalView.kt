/*
 * A settings screen for the local event notifications of EventsUpdatesService. Each preference is
 * written to Prefs at once. Every change except the service toggle and the start-on-boot flag
 * calls restart, which starts the service again only when prefs marks it started, so a stopped
 * service stays stopped. The source filter lists the cameras of the last client's configuration
 * and stores their ids comma-separated. The types filter is free text, saved on every edit but
 * applied only on Done.
 */
package com.pelrafen.an4.ui.pushes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.settings.PrefBoolean
import com.pelrafen.an4.ui.settings.PrefCheckbox
import com.pelrafen.an4.ui.settings.PrefChoice
import com.pelrafen.an4.ui.settings.PrefItemsListMultiselect
import com.pelrafen.an4.ui.settings.rememberBooleanSettingState
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.periodic_updater.EventsReceiver
import com.pelrafen.an4.utils.periodic_updater.EventsUpdatesService
import com.pelrafen.model.Camera
import com.pelrafen.utils.ui.RichTextField
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import kotlinx.coroutines.flow.first

/** The local notifications screen (NavTarget.NotificationsLocal). */
@Composable
fun NotificationsLocalView() = Scaffold(topBar = { Toolbar(R.string.nav_notifications_local) }) { padding ->
    Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) { LocalNotificationsPrefs() }
}

/** The settings of EventsUpdatesService; a change restarts it while it runs. */
@Composable
fun LocalNotificationsPrefs() {
    val context = LocalContext.current
    val prefs = remember { App.component.prefs() }
    // Acts only while prefs marks the service started, so editing settings never starts a stopped
    // service.
    val restart = { if (prefs.eventsUpdatesServiceStarted) EventsUpdatesService.start(context) }
    // The checkbox only calls start or stop; its initial value comes from
    // prefs.eventsUpdatesServiceStarted.
    PrefCheckbox(
        icon = iconz.NotificationsActive,
        label = R.string.events_updates_service,
        checked = rememberBooleanSettingState(prefs.eventsUpdatesServiceStarted),
        onCheckedChange = { if (it) EventsUpdatesService.start(context) else EventsUpdatesService.stop(context) },
    )
    PrefBoolean(iconz.RestartAlt, R.string.events_updates_start_on_boot, prefs::eventsUpdatesStartOnBoot)
    // Choices are the service's periods labelled in seconds, and the stored value is the index
    // into periods, not the seconds.
    PrefChoice(iconz.Timer, R.string.events_updates_period, EventsUpdatesService.periods.map { "$it ${stringResource(R.string.time_sec)}" },
        prefs.eventsUpdatesPeriodIndex) { prefs.eventsUpdatesPeriodIndex = it; restart() }
    val methods = EventsReceiver.Method.entries.map { it.name }
    // The method is stored by enum name; a stored name that is missing or unknown gives indexOf
    // -1, which is shown as the first method.
    PrefChoice(iconz.Sync, R.string.events_updates_method, methods, methods.indexOf(prefs.eventsUpdatesMethod).coerceAtLeast(0)) {
        prefs.eventsUpdatesMethod = methods[it]
        restart()
    }
    val cameras by produceState(emptyList<Camera>()) {
        // Fetched once from clientProvider.last. A failure leaves the list empty, so the field
        // shows all cameras and offers no choices.
        value = runCatching { App.component.clientProvider.last.first().configuration().cameras() }.getOrDefault(emptyList())
    }
    // Mirrors the prefs string so the field text updates right after a selection.
    val sources = remember { mutableStateOf(prefs.eventsUpdatesFilterSources) }
    // With no selection, or only ids of cameras no longer listed, the field shows all cameras. A
    // stored "3,7" with cameras 3 and 5 shows only camera 3's name. Selected indexes are mapped to
    // ids through the current list order.
    PrefItemsListMultiselect(
        icon = iconz.Videocam,
        label = stringResource(R.string.events_updates_sources),
        fieldValue = {
            val ids = sources.value.split(',')
            cameras.filter { it.id in ids }.joinToString { it.name }.ifEmpty { stringResource(R.string.all_cameras) }
        },
        items = cameras.map { it.name },
        onSelectedItems = { indexes ->
            sources.value = indexes.joinToString(",") { cameras[it].id }
            prefs.eventsUpdatesFilterSources = sources.value
            restart()
        },
    )
    val types = remember { mutableStateOf(prefs.eventsUpdatesFilterTypes) }
    Column(Modifier.padding(horizontal = Margin.M)) {
        // Types are saved on every keystroke, but the service restarts only on Done.
        RichTextField(
            value = types.value,
            onValueChange = { types.value = it; prefs.eventsUpdatesFilterTypes = it },
            label = stringResource(R.string.events_updates_types),
            onDone = { restart() },
            trailing = { Icon(iconz.FilterList, contentDescription = null) },
        )
    }
}
