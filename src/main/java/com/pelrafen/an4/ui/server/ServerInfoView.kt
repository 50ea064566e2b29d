/*
 * Builds the statistics screen for one server, identified by serverID. It gets a ServerInfoModel
 * from the app component and starts and stops it with this composable's time in composition. It
 * reads the model's LiveData state and turns its fields into localized strings through Phrase
 * templates. It then lays those strings out as cards in a grid whose column count follows the
 * available width. Only the version and camera cards show for every server; license, time,
 * traffic, stream, host and hardware cards appear only when the state reports isAxxonNext.
 */
package com.pelrafen.an4.ui.server

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.InfoButton
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.api.util.StringUtils
import com.pelrafen.utils.ui.ListItemPro
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import com.pelrafen.utils.ui.verticalScrollbar
import com.bumble.appyx.components.backstack.operation.push
import com.squareup.phrase.Phrase
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerInfoView(serverID: Long) {
    // Keying by serverID gives each server its own model instance inside the same
    // ViewModelStoreOwner. The factory ignores modelClass and always returns
    // App.component.serverInfoModel(), so the unchecked cast holds only while the requested type
    // is ServerInfoModel.
    val model: ServerInfoModel = viewModel(
        key = serverID.toString(),
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return App.component.serverInfoModel() as T
            }

        }
    )
    // The default ServerInfoState() supplies values for the first composition, before the LiveData
    // has emitted anything.
    val state = model.state.observeAsState(ServerInfoState()).value
    val context = LocalContext.current
    // The Unit key runs this effect once per entry into composition: start gets the serverID
    // present at that moment, and stop runs when the screen leaves composition. A later serverID
    // change in the same composition does not restart the model.
    DisposableEffect(Unit) {
        model.start(serverID)
        onDispose {
            model.stop()
        }
    }

    // Recomputed on every recomposition from the latest state.nowDateTime and shown in local
    // date-time form.
    val currentDate = AxxonNextDateTime(state.nowDateTime).toLocalDateTimeString()
    val productName = rememberPhrase(
        id = R.string.license_product_name,
        placeholder = "product_type",
        value = stringResource(id = state.productType.nameId)
    )
    // An empty serial number shows as "-" so the template never gets a blank value; the license
    // end time uses the same local date-time conversion as the current date.
    val licensePeriod = rememberPhrase(
        id = R.string.server_statistics_license,
        placeholders = listOf("serial_number", "till_time"),
        values = listOf(
            state.licenseSerialNumber.ifEmpty { "-" },
            AxxonNextDateTime(state.licensePeriodTill).toLocalDateTimeString()
        )
    )
    // Both counts go in as decimal strings. The connected and disconnected counts below fill the
    // caption of the same card.
    val cameras = rememberPhrase(
        id = R.string.cameras_info,
        placeholders = listOf("quantity", "number_of_located"),
        values = listOf(
            state.numberOfCameras.toString(),
            state.numberOfLocatedCameras.toString()
        )
    )
    val connectedDisconnected = rememberPhrase(
        id = R.string.connected_disconnected,
        placeholders = listOf("number_of_connected", "number_of_disconnected"),
        values = listOf(
            state.numberOfConnectedCameras.toString(),
            state.numberOfDisconnectedCameras.toString()
        )
    )
    val uptime = rememberPhrase(
        id = R.string.uptime_time,
        placeholder = "uptime",
        value = StringUtils.formatSecondsToHHMMSS(context, state.uptime)
    )
    // Both the per-second rate and the running total go through readableFileSize, so they share
    // one human-readable unit format.
    val bytesOut = rememberPhrase(
        id = R.string.bytes_out,
        placeholder = "bytes_out",
        value = StringUtils.readableFileSize(state.bytesOutPerSecond)
    )
    val totalBytesOut = rememberPhrase(
        id = R.string.total_bytes_out,
        placeholder = "total",
        value = StringUtils.readableFileSize(state.bytesOut)
    )
    val streams = rememberPhrase(
        id = R.string.streams,
        placeholder = "streams",
        value = state.streams.toString()
    )
    val requests = rememberPhrase(
        id = R.string.requests,
        placeholders = listOf("requests", "requests_per_second"),
        values = listOf(
            state.requests.toString(),
            state.requestsPerSecond.toString()
        )
    )
    // The title shows only how many host names there are; the names themselves go into the
    // caption.
    val hosts = rememberPhrase(
        id = R.string.hosts,
        placeholder = "hosts",
        value = state.hostNames.size.toString()
    )
    // Joined with a bare comma and no space. An empty list gives an empty caption.
    val nodes = state.hostNames.joinToString(separator = ",")

    Scaffold(
        topBar = {
            TopAppBar(title = { })
        }
    ) { padding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The width divided by Size.h3 is a plain ratio, which is rounded and clamped. For
            // example, a width of 3.4 times Size.h3 gives 3 columns, 0.3 times gives 0 and is
            // raised to 1, and 7 times is capped at 5.
            val columnCount = (maxWidth / Size.h3)
                .roundToInt()
                .coerceIn(minimumValue = 1, maximumValue = 5)
            val lazyGridState = rememberLazyGridState()

            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = Margin.spacing)
                    .verticalScrollbar(lazyGridState, columnCount),
                state = lazyGridState,
                contentPadding = PaddingValues(vertical = Margin.m),
                verticalArrangement = Arrangement.spacedBy(Margin.m),
                horizontalArrangement = Arrangement.spacedBy(Margin.m)
            ) {
                // The version and camera cards are added before the isAxxonNext check, so every
                // server type shows them.
                item {
                    ListItemPro(
                        title = state.version,
                        icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
                        onClick = {}
                    )
                }
                item {
                    ListItemPro(
                        title = cameras,
                        caption = connectedDisconnected,
                        icon = { Icon(Icons.Outlined.PlayArrow, contentDescription = null) },
                        onClick = {}
                    )
                }
                // Everything from here down, including the divider and the hardware cards, appears
                // only for servers whose state sets isAxxonNext.
                if (state.isAxxonNext) {
                    item {
                        ListItemPro(
                            title = productName,
                            caption = licensePeriod,
                            icon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
                            onClick = {}
                        )
                    }
                    item {
                        ListItemPro(
                            title = currentDate,
                            caption = uptime,
                            icon = { Icon(Icons.Outlined.DateRange, contentDescription = null) },
                            onClick = {}
                        )
                    }
                    item {
                        ListItemPro(
                            title = bytesOut,
                            caption = totalBytesOut,
                            icon = { Icon(Icons.Outlined.Share, contentDescription = null) },
                            onClick = {}
                        )
                    }
                    item {
                        ListItemPro(
                            title = streams,
                            caption = requests,
                            icon = { Icon(Icons.Outlined.Refresh, contentDescription = null) },
                            onClick = {}
                        )
                    }
                    // The info button calls startHosts on this model before pushing the hosts
                    // screen for the same serverID. App.backstack is nullable; when it is null,
                    // nothing is pushed, but startHosts has still run.
                    item {
                        ListItemPro(
                            title = hosts,
                            caption = nodes,
                            icon = { Icon(Icons.Outlined.Home, contentDescription = null) },
                            trail = {
                                InfoButton(
                                    onClick = {
                                        model.startHosts()
                                        App.backstack?.push(NavTarget.HostsInformation(serverID))
                                    }
                                )
                            },
                            onClick = {}
                        )
                    }
                    // Spanning columnCount cells makes the divider take a whole row, whatever the
                    // current column count.
                    item(span = { GridItemSpan(columnCount) }) {
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = Margin.l),
                            color = DividerDefaults.color.copy(alpha = 0.16f),
                            thickness = 0.5.dp
                        )
                    }
                    // Adds one card per hardware entry. take(4) keeps at most the first four
                    // characters of each usage string, so "12.345" shows as "12.3", and strings of
                    // four characters or fewer are left unchanged.
                    state.hardwareStats.forEach {
                        item {
                            // This remember lives inside each lazy item, so each hardware card
                            // keeps its own cached caption.
                            val network = rememberPhrase(
                                id = R.string.network_cpu,
                                placeholders = listOf("net_usage", "cpu_usage"),
                                values = listOf(
                                    it.netMaxUsage.take(4),
                                    it.totalCPU.take(4)
                                )
                            )
                            ListItemPro(
                                title = it.name,
                                caption = network,
                                icon = { Icon(Icons.Outlined.Build, contentDescription = null) },
                                onClick = {}
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads the string resource, fills the one named placeholder and returns plain text. putOptional
 * does not fail when the template lacks that placeholder. The cache key is only value, so a
 * changed id or placeholder with the same value keeps returning the old text.
 */
@Composable
fun rememberPhrase(
    @StringRes id: Int,
    placeholder: String,
    value: String,
): String {
    val context = LocalContext.current
    return remember(value) {
        Phrase.from(context, id)
            .putOptional(placeholder, value)
            .format()
            .toString()
    }
}

/**
 * Same idea as the single-value overload, but it fills pairs of placeholder and value by matching
 * index.
 */
@Composable
fun rememberPhrase(
    @StringRes id: Int,
    placeholders: List<String>,
    values: List<String>,
): String {
    val context = LocalContext.current
    // This check runs on every recomposition, before the cache is consulted. A size mismatch
    // throws even when the result is already remembered.
    if (placeholders.size != values.size)
        throw IllegalArgumentException("The number of placeholders must match the number of values")

    // Callers build a new list on each recomposition, but remember compares keys with equals, and
    // List equality compares contents. So the text is rebuilt only when some value actually
    // changes.
    return remember(values) {
        var phrase = Phrase.from(context, id)
        placeholders.forEachIndexed { index, placeholder ->
            phrase = phrase.putOptional(placeholder, values[index])
        }
        phrase.format()
            .toString()
    }
}
