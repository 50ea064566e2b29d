/*
 * Runs one loop per started server. The loop gets the server's client, listens for camera state
 * events to keep an online map, and asks for the states of all configured cameras. It then
 * repeatedly reads configuration and statistics into a ServerInfoState posted to observers. start
 * always cancels the previous loop first, and the online map is shared between the collector and
 * the reader under a lock.
 */
package com.pelrafen.an4.ui.server

import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.api.common.Client
import com.pelrafen.api.util.Constants
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.model.axxonnext.CameraState
import com.pelrafen.model.axxonnext.OnlineState
import com.pelrafen.model.axxonnext.state_events.DeviceStateEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/** Reads a server's figures now and every Constants.Timeouts.serverStatisticsUpdateDelay seconds while started. */
class ServerInfoModel(private val clientProvider: ClientProvider) : ViewModelBase<ServerInfoState>() {
    private var job: Job? = null
    /**
     * Stays -1 until start is called; startHosts restarts with whatever is stored here.
     */
    private var serverId = -1L
    /** The cameras' last known states, by camera id: online or not. */
    private val online = mutableMapOf<String, Boolean>()

    /**
     * Stops any running loop first, so at most one job posts state at a time.
     */
    fun start(serverId: Long) {
        stop()
        this.serverId = serverId
        job = viewModelScope.launch(Dispatchers.IO) {
            // Takes the first client from the provider; if that fails, the error is logged and
            // nothing is posted.
            val client = runCatching { clientProvider[serverId].first() }.onFailure { Timber.w(it, "server $serverId") }.getOrNull()
                ?: return@launch
            // Without state events the online map is not fed, so the connected and disconnected
            // counts stay as the map holds them.
            client.stateEvents()?.let { events ->
                launch {
                    runCatching {
                        events.cameraStatesFlow().collect { list ->
                            synchronized(online) { list.filterIsInstance<DeviceStateEvent>().forEach { online[it.cameraId()] = it.state() == OnlineState.Online } }
                        }
                    }
                }
                runCatching { events.requestCameraStates(CameraState.Request().apply { includeCameraIds = client.configuration().cameras().map { it.id } }) }
            }
            while (isActive) {
                // A failed read is logged and the loop waits and tries again; the last posted
                // state stays.
                runCatching { _state.postValue(read(client)) }.onFailure { Timber.w(it, "server statistics") }
                delay(Constants.Timeouts.serverStatisticsUpdateDelay * 1000L)
            }
        }
    }

    /**
     * Leaves the online map as it is, so a restart begins from the states already known.
     */
    fun stop() {
        job?.cancel()
    }

    /** Reads again at once (the hosts screen opens). */
    fun startHosts() = start(serverId)

    private suspend fun read(client: Client): ServerInfoState {
        val configuration = client.configuration()
        val cameras = configuration.cameras()
        val license = configuration.license()
        val statistics = client.statistics()
        val web = statistics?.webServer()
        val hosts = statistics?.hosts().orEmpty()
        val states = synchronized(online) { online.values.toList() }
        // hardware is read through statistics!!, which is reached only for listed hosts, and that
        // list is empty whenever statistics is null.
        return ServerInfoState(
            version = client.server.version,
            isAxxonNext = client.server.isAxxonNext,
            nowDateTime = configuration.serverTime(),
            productType = ProductType.byName(license.product),
            licenseSerialNumber = license.serial,
            licensePeriodTill = if (license.validUntil.isEmpty()) 0 else AxxonNextDateTime(license.validUntil).dateUtc,
            numberOfCameras = cameras.size,
            numberOfLocatedCameras = cameras.count { it.location.valid() },
            numberOfConnectedCameras = states.count { it },
            numberOfDisconnectedCameras = states.count { !it },
            uptime = web?.uptime ?: 0,
            bytesOutPerSecond = web?.bytesOutPerSecond ?: 0,
            bytesOut = web?.bytesOut ?: 0,
            streams = web?.streams ?: 0,
            requests = web?.requests ?: 0,
            requestsPerSecond = web?.requestsPerSecond ?: 0.0,
            hostNames = hosts,
            hardwareStats = hosts.map { statistics!!.hardware(it) },
        )
    }
}
