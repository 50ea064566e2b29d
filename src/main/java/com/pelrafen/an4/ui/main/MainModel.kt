/*
 * MainModel keeps MainState in LiveData and rebuilds it from Prefs and RoomDB. prefs.serverId and
 * prefs.cloudAccountId name the current server and cloud account, and every method that changes
 * them writes the prefs first and then calls load. load reads the database on the IO dispatcher
 * and connects through ClientProvider. It then marks which screens the server supports and starts
 * the event-badge counter and the icon fetch. Cloud domains come from the cloud client and are
 * kept twice: raw for switching, and as list items. TV discovery over NSD runs from start until
 * onCleared, merging found TVs into the state that load carries over.
 */
package com.pelrafen.an4.ui.main

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bumble.appyx.components.backstack.operation.newRoot
import com.bumble.appyx.components.backstack.operation.push
import com.google.gson.Gson
import com.pelrafen.an4.App
import com.pelrafen.an4.db.DBTokenStorageCloud
import com.pelrafen.an4.db.RoomDB
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.utils.BadgesCounter
import com.pelrafen.an4.utils.MyHttpServer
import com.pelrafen.an4.utils.NSDmanager
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.api.cloud.IAxxonCloudClient
import com.pelrafen.api.common.Client
import com.pelrafen.model.cloud.Domain
import com.pelrafen.model.cloud.LoginProvider
import com.pelrafen.utils.ui.Loading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * The profile's model: the current account and server, switching between them, the cloud domains, logout, sharing
 * a connection, the TVs nearby to hand the login to, and the new-events badge of the current server.
 */
class MainModel(
    private val context: Context,
    private val db: RoomDB,
    private val prefs: Prefs,
    private val clientProvider: ClientProvider,
    private val cloudClient: IAxxonCloudClient,
    private val badgesCounter: BadgesCounter,
) : ViewModel() {
    /**
     * It starts with a default MainState, so observers get a value at once; update still falls
     * back to a default if it is null.
     */
    internal val _state = MutableLiveData(MainState())
    val state: LiveData<MainState> = _state

    /**
     * This is Compose state, so setting it in showAccounts recomposes the dialog;
     * dialogDomainsVisibility exposes the MutableState itself rather than a delegated property.
     */
    var dialogAccountsVisibility by mutableStateOf(false)
    val dialogDomainsVisibility = mutableStateOf(false)

    /**
     * Holds the last list fetched by refreshDomains, servers included, so changeCloudDomain and
     * showServerInfo can look up ids; it stays empty until a fetch succeeds.
     */
    private var domains: List<Domain> = emptyList()
    /**
     * load sets it and logout clears it, so start without reinit reloads only the first time or
     * after a logout.
     */
    private var loaded = false
    /**
     * Holds the running event-count collection; countEvents cancels it before starting another, so
     * only one server is counted.
     */
    private var badges: Job? = null
    /**
     * Non-null once discovery has begun; it stops discoverTvs from registering a second listener
     * and lets onCleared stop this one.
     */
    private var discovery: NsdManager.DiscoveryListener? = null

    fun start(reinit: Boolean) {
        // After the first load, start(false) only re-checks TV discovery.
        if (reinit || !loaded) load()
        discoverTvs()
    }

    fun showAccounts() {
        dialogAccountsVisibility = true
    }

    fun changeCloudAccount(serverId: Long) {
        // An unknown id is ignored. The server pref is reset to -1, so read shows the account with
        // no server, and the cloud client gets the account's url and tokens before load.
        val account = db.accounts().get(serverId) ?: return
        prefs.cloudAccountId = account.id
        prefs.serverId = -1
        cloudClient.url = account.url
        cloudClient.tokenStorage = DBTokenStorageCloud(db.accounts(), account.id)
        load()
    }

    fun changeDirectAccount(serverId: Long) {
        // Choosing a direct server drops the cloud account, which is what lets read mark this
        // server as checked in the list.
        prefs.serverId = serverId
        prefs.cloudAccountId = -1
        load()
    }

    /** Connects to the domain's first server, stored as a server of the cloud account. */
    fun changeCloudDomain(id: Long) {
        // Ids not in the last fetch, and domains with no servers, do nothing.
        val server = domains.firstOrNull { it.id == id }?.servers?.firstOrNull() ?: return
        viewModelScope.launch {
            // The IO block returns the id, the pref is written back on the main thread, and load
            // then reads it.
            prefs.serverId = withContext(Dispatchers.IO) {
                // Reuses a stored server of this cloud account with the same url, so choosing a
                // domain twice adds no duplicate row; otherwise the id returned by put is used.
                val stored = db.servers().get().firstOrNull { it.accountId == prefs.cloudAccountId && it.url == server.url }
                stored?.id ?: db.servers().put(
                    Prefs.SERVER(server.name, server.username, server.password, "", 0, server.url, server.kind), prefs.cloudAccountId
                )
            }
            load()
        }
    }

    fun refreshDomains() {
        // Progress is set before the coroutine starts so the view shows it at once; the launch
        // always ends in Success or Error.
        update { it.copy(domainsStatus = Loading.Progress()) }
        viewModelScope.launch {
            try {
                // domains is replaced only on success; a failed fetch keeps the old list and the
                // old cloudDomains, and the state shows the error.
                domains = withContext(Dispatchers.IO) { cloudClient.domains() }
                val url = _state.value?.address
                update { s ->
                    s.copy(domainsStatus = Loading.Success(), cloudDomains = domains.map { d ->
                        MainState.ListItem(
                            d.id, d.name, d.servers.joinToString { it.name }, isCloudAccount = true,
                            isChecked = d.servers.any { it.url == url }, isEnabled = d.servers.isNotEmpty()
                        )
                    })
                }
            } catch (e: Exception) {
                Timber.e(e, "cloud domains")
                update { it.copy(domainsStatus = Loading.Error(e)) }
            }
        }
    }

    /** The server information of a server, or of the first server of a cloud domain (switching to it). */
    fun showServerInfo(id: Long) {
        // Domain ids and server ids share this entry point, so an id found among the fetched
        // domains is taken as a domain even if a server has the same number.
        if (domains.any { it.id == id }) changeCloudDomain(id) else App.backstack?.push(NavTarget.ServerInformation(id))
    }

    fun logout(server: MainState.ListItem) {
        if (server.isCloudAccount) {
            // Only the tokens are blanked; the account row stays in the database.
            db.accounts().setTokens(server.id, "", "")
            prefs.cloudAccountId = -1
        }
        prefs.serverId = -1
        // Cleared so that the next start reloads even without reinit.
        loaded = false
        // newRoot replaces the whole back stack, so back cannot return to the profile.
        App.backstack?.newRoot(NavTarget.Login())
    }

    fun removeServer(item: MainState.ListItem) {
        // If the removed server was the current one, read finds no server and the title falls back
        // to the cloud account's username, or to empty.
        db.servers().delete(item.id)
        load()
    }

    fun editServer(id: Long, name: String, user: String, password: String) {
        // Only the name and credentials change; load refreshes the title and the list.
        db.servers().update(id, name, user, password)
        load()
    }

    /** The connection as a link with its user and password, the form the login's QR import reads. */
    fun share(item: MainState.ListItem) {
        val server = db.servers().get(item.id) ?: return
        exportConnectionsState(this, server.url.toHttpUrl().newBuilder().username(server.username).password(server.password).build().toString())
    }

    /**
     * Passes an empty string, the same value exportString starts with.
     */
    fun shared() = exportConnectionsState(this, "")

    /** Hands the current login (the cloud account, else the server) to the TV's MyHttpServer at url. */
    fun authTv(url: String) {
        // Runs on IO because both the database reads and OkHttp's blocking execute happen here.
        viewModelScope.launch(Dispatchers.IO) {
            // The cloud account takes precedence when both prefs are set; with neither set,
            // nothing is sent.
            val data = db.accounts().get(prefs.cloudAccountId)?.let { MyHttpServer.Data(cloud = it) }
                ?: db.servers().get(prefs.serverId)?.let {
                    MyHttpServer.Data(local = Prefs.SERVER(it.name, it.username, it.password, it.version, it.time, it.url, it.kind))
                } ?: return@launch
            try {
                // Gson leaves out null fields, so the body carries only the cloud entry or only
                // the local one.
                val body = Gson().toJson(data).toRequestBody("application/json".toMediaType())
                // The response is closed without being read; only thrown exceptions reach the log.
                OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().close()
            } catch (e: Exception) {
                Timber.e(e, "authorise TV $url")
            }
        }
    }

    private fun load() {
        // It is set before the coroutine, so a start(false) arriving meanwhile does not launch a
        // second load.
        loaded = true
        update { it.copy(loading = true) }
        viewModelScope.launch {
            val state = withContext(Dispatchers.IO) { read() }
            // The TV list comes from discovery, not the database, so it is copied over from the
            // old state; navItems, cloudDomains and the icon go back to defaults until the steps
            // below fill them.
            _state.value = state.copy(androidTvConnections = _state.value?.androidTvConnections.orEmpty())
            // refreshDomains is launched separately and reads the address from _state, which
            // already holds the new state.
            if (state.isCloudAccount()) refreshDomains()
            // A failed connection still finishes loading: client stays null and navItems leaves
            // every screen accessible.
            val client = if (state.serverId.valid()) {
                try {
                    clientProvider[state.serverId].first()
                } catch (e: Exception) {
                    Timber.e(e, "connect ${state.address}")
                    null
                }
            } else null
            update { it.copy(loading = false, navItems = navItems(client, state.isCloudAccount())) }
            // The badge and the server icon need a live client, so without one both are skipped.
            if (client != null) {
                countEvents(client)
                loadIcon(client)
            }
        }
    }

    /**
     * Runs on IO. An id of -1 finds nothing, so a cloud-only login has no server. The list holds
     * the direct servers followed by the cloud account, which is always checked. A direct server
     * is checked only when no cloud account is active and it is the current server.
     */
    private fun read(): MainState {
        val server = db.servers().get(prefs.serverId)
        val account = db.accounts().get(prefs.cloudAccountId)
        val accounts = db.servers().getDirects().map {
            MainState.ListItem(it.id, it.name.ifEmpty { it.url }, it.url, false, account == null && it.id == server?.id)
        } + listOfNotNull(account?.let { MainState.ListItem(it.id, it.username, it.url, true, true) })
        return MainState(
            loading = true,
            title = server?.name?.ifEmpty { server.url } ?: account?.username.orEmpty(),
            version = server?.version.orEmpty(),
            address = server?.url.orEmpty(),
            cloudUrl = account?.url.orEmpty(),
            accountIconUrl = account?.photo.orEmpty(),
            loginProvider = LoginProvider.entries.firstOrNull { it.name == account?.loginProvider } ?: LoginProvider.Unknown,
            cloudId = account?.id ?: -1,
            serverId = server?.id ?: -1,
            accounts = accounts,
        )
    }

    /** The screens, each allowed when the server has the part of the API it needs. */
    private fun navItems(client: Client?, cloud: Boolean): List<NavTarget> {
        // With no client every target is allowed, so a failed connection hides nothing; otherwise
        // access follows the API the server offers. For example, alerts() returning null denies
        // both Alerts and Bookmarks.
        fun NavTarget.allow(ok: Boolean) = apply { access = ok || client == null }
        // Dashboards depend only on a cloud account, not on the client; targets without allow keep
        // their default access.
        return listOf(
            NavTarget.Multicam(), NavTarget.Events(), NavTarget.Alerts().allow(client?.alerts() != null), NavTarget.Map(),
            NavTarget.Plan().allow(client?.floorPlan() != null), NavTarget.Audit(),
            NavTarget.Face().allow(client?.searchApi() != null), NavTarget.Auto().allow(client?.searchApi() != null),
            NavTarget.Vmda(), NavTarget.Dashboards().apply { access = cloud }, NavTarget.Actions(), NavTarget.Arming(),
            NavTarget.Persons(), NavTarget.Statistics().allow(client?.statistics() != null),
            NavTarget.Bookmarks().allow(client?.alerts() != null), NavTarget.BarcodeScanner().allow(client?.barcode() != null),
            NavTarget.Scaner().allow(client?.barcode() != null), NavTarget.NotificationsPush(), NavTarget.NotificationsLocal(),
            NavTarget.ServerInformation(prefs.serverId).allow(client?.statistics() != null), NavTarget.Debug(),
        )
    }

    /** Counts the server's events on the Events badge while the model lives. */
    private fun countEvents(client: Client) {
        // Cancelling first means a server switch stops counting the old server's events.
        badges?.cancel()
        // Each item from the listened flow adds one to the Events badge, and flatMapLatest drops
        // the previous listener when the source emits again. onCompletion also gets a cause on
        // cancel, so connectEventsChannelClosed runs on every server switch as well.
        badges = flow { countEventsChannelItemsSource(this, client) }
            .let(::CountEventsChannelItemsFlow)
            .flatMapLatest { countEventsChannelItemsListen(it) }
            .map { badgesCounter.add(NavTarget.Events().route) }
            .catch { connectEventsChannelError(this, it) }
            .onCompletion { if (it != null) connectEventsChannelClosed(this, it) }
            .launchIn(viewModelScope)
    }

    /** The server's icon, shown when the account has no photo. */
    private fun loadIcon(client: Client) {
        // A null bitmap leaves the current icon in place; failures are only logged.
        flow { loadBitmapSource(this, client::favicon) }
            .let(::LoadBitmapFlow)
            .onEach { bitmap -> if (bitmap != null) loadBitmapSuccess({ icon -> update { it.copy(accountIcon = icon) } }, bitmap) }
            .catch { Timber.w("no server icon: $it") }
            .launchIn(viewModelScope)
    }

    /** Lists the Android TVs that announce their login (NSDmanager) on this network. */
    private fun discoverTvs() {
        // Skipped when discovery is already running, or when prefs.tvMode is set.
        if (discovery != null || prefs.tvMode) return
        val nsd = context.getSystemService(NsdManager::class.java) ?: return
        discovery = object : NsdManager.DiscoveryListener {
            // Each found service is resolved to get its host and port.
            override fun onServiceFound(info: NsdServiceInfo) = nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onServiceResolved(info: NsdServiceInfo) {
                    val tv = MainState.ListItemTV(info.serviceName, "http://${info.host.hostAddress}:${info.port + 1}")
                    viewModelScope.launch { update { it.copy(androidTvConnections = it.androidTvConnections - tv + tv) } }
                }

                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Timber.w("TV not resolved: $errorCode")
            })

            override fun onServiceLost(info: NsdServiceInfo) {
                viewModelScope.launch {
                    // Removal matches by service name only, whatever the stored url.
                    update { s -> s.copy(androidTvConnections = s.androidTvConnections.filter { it.name != info.serviceName }) }
                }
            }

            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            // Only logged; discovery stays non-null, so discoverTvs does not try again.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Timber.w("TV discovery: $errorCode")
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }.also { nsd.discoverServices(NSDmanager.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, it) }
    }

    override fun onCleared() {
        // Stops discovery only if it started, ending TV updates once the model is cleared.
        discovery?.let { context.getSystemService(NsdManager::class.java)?.stopServiceDiscovery(it) }
    }

    /**
     * setValue must run on the main thread; callers here are on viewModelScope or are UI calls.
     */
    private fun update(change: (MainState) -> MainState) {
        _state.value = change(_state.value ?: MainState())
    }
}
