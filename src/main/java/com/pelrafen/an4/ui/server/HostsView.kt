/*
 * Lists a server's hosts from a ServerInfoModel fetched from the ViewModel store by the server id
 * key. The model is started while the view is shown and stopped when it leaves. Each host name is
 * matched with its hardware figures to build a network and CPU caption.
 */
package com.pelrafen.an4.ui.server

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.utils.ui.ListItemPro
import com.pelrafen.utils.ui.Toolbar

/** The hosts of a server, each with its network and CPU use; the model is the server information's (same key). */
@Composable
fun HostsView(serverId: Long) {
    val model: ServerInfoModel = viewModel(
        key = serverId.toString(),
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return App.component.serverInfoModel() as T
            }
        }
    )
    val state = model.state.observeAsState(ServerInfoState()).value
    // Restarts when serverId changes; start cancels any earlier loop itself, and dispose stops it.
    DisposableEffect(serverId) {
        model.start(serverId)
        onDispose { model.stop() }
    }
    Scaffold(topBar = { Toolbar(R.string.nav_hosts_information) }) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            items(state.hostNames) { name ->
                val hardware = state.hardwareStats.firstOrNull { it.name == name }
                ListItemPro(
                    title = name,
                    caption = if (hardware == null) "" else rememberPhrase(
                        id = R.string.network_cpu,
                        placeholders = listOf("net_usage", "cpu_usage"),
                        values = listOf(hardware.netMaxUsage.take(4), hardware.totalCPU.take(4))
                    ),
                    icon = { Icon(Icons.Outlined.Build, contentDescription = null) },
                    onClick = {}
                )
            }
        }
    }
}
