/*
 * Drives a multi-camera screen by loading the connected client's cameras, groups and layouts,
 * filtering and sorting them into cameraItems, and keeping MulticamState in step with prefs and
 * live camera-state events. start takes the latest client from clientProvider.last, loads that
 * server's settings from features, connects if needed, then shows cameras, loads groups and
 * subscribes to state events. refresh reconnects with forceRefresh and is also triggered, after a
 * 2-second debounce, by CameraListUpdate events. showCameras reads the shared fields cameras,
 * settings and isAnyGroupChosen plus the search and inactive-camera flags in state, so those must
 * be set before it runs. Each showCameras call also re-arms the live-limit listener that raises
 * showLimitedPlate at most once per arming.
 */
package com.pelrafen.an4.ui.multicam

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.App
import com.pelrafen.an4.db.ServerSettingEntity
import com.pelrafen.an4.ui.maps.GeoSource
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.ui.utils.map_utils.GeoMap
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.app_settings.Features
import com.pelrafen.an4.utils.cache.BitmapCache
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.an4.utils.players.PlaybackManager
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.api.common.Client
import com.pelrafen.api.util.flatmapList
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.Camera
import com.pelrafen.model.CamerasContainer
import com.pelrafen.model.Group
import com.pelrafen.model.Layout
import com.pelrafen.model.Sorting
import com.pelrafen.model.axxonnext.CameraSortFunctions
import com.pelrafen.model.axxonnext.CameraState
import com.pelrafen.model.axxonnext.OnlineState
import com.pelrafen.model.axxonnext.state_events.CameraListUpdate
import com.pelrafen.model.axxonnext.state_events.DeviceStateEvent
import com.pelrafen.utils.Analytics
import com.pelrafen.utils.ui.Loading
import com.bumble.appyx.components.backstack.operation.push
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.take
import timber.log.Timber
import javax.inject.Inject

/**
 * All camera sorting, filtering methods work with loaded cameras [cameras] list
 * Load groups/layouts
 */
class MulticamModel @Inject constructor(
    private val clientProvider: ClientProvider,
    private val prefs: Prefs,
    private val features: Features,
    private val snapshotCache: BitmapCache,
    private val analytics: Analytics,
    private val playbackManager: PlaybackManager
) : ViewModelBase<MulticamState>(), GeoMap.Listener {

    /**
     * Fed by subscribeEventsStream with CameraListUpdate events; init debounces it so a burst of
     * updates causes one refresh.
     */
    private val listUpdatePublishSubject = MutableSharedFlow<CameraListUpdate>()

    /**
     * Stays -1 until start receives a client; copied into every CameraItem and into the camera
     * navigation target.
     */
    private var serverId = -1L
    /**
     * Set true only at the end of a successful start or refresh, and set false when refresh
     * begins; onLifecycleStart resubscribes to state events only while it is true.
     */
    private var connected = false
    /**
     * Per-server settings from features: the chosen layout id, that layout's camera ids and the
     * manual camera order. start, sortBy and onGroupChosen replace it.
     */
    private var settings = ServerSettingEntity()
    /**
     * True when the selected container has a non-empty id; it turns off the manual-order filter
     * and the manual comparison.
     */
    private var isAnyGroupChosen: Boolean = false
    /**
     * Full unfiltered list from configuration().camerasAll(); showCameras and the camera-state
     * request are both built from it.
     */
    private var cameras: List<Camera> = emptyList()
    /**
     * Starts as a bare Job so cancel can be called before the first subscription; the same holds
     * for the other two Job fields.
     */
    private var listeningConfigEvents: Job = Job()
    private var listenLimitReached: Job = Job()
    /**
     * Compose snapshot list: showCameras rewrites it on Main and updateCameraState replaces single
     * entries in place.
     */
    var cameraItems: SnapshotStateList<CameraItem> = mutableStateListOf()
    private var refreshing: Job = Job()

    init {
        // The initial state comes from prefs; a stored map-source index outside GeoSource.entries
        // falls back to GoogleNormal.
        _state.value = MulticamState(
            cameraSortingMethod = Sorting.Cameras.entries[prefs.camerasSortingMethodIndex],
            showDisactivatedCameras = prefs.showDisactivatedCameras,
            progress = Loading.Progress(),
            selectedGroup = null,
            liveVideo = prefs.liveVideoInMulticam,
            keyFrames = prefs.keyframes,
            columns = prefs.columns,
            playMethod = Player.Method.byName(prefs.playMethodName),
            playMethods = emptyList(),
            source = GeoSource.entries.getOrNull(prefs.mapSourceIndex) ?: GeoSource.GoogleNormal
        )

        // debounce waits for 2 seconds of silence, so updates at 0s, 1s and 1.5s produce a single
        // refresh at about 3.5s.
        listUpdatePublishSubject
            .debounce(2.seconds)
            .onEach {
                // refresh is launched on Main because it clears cameraItems and writes the state.
                viewModelScope.launch(Dispatchers.Main) {
                    refreshCamerasAfterUpdate(this@MulticamModel)
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * The source emits the groups list and then the layouts list; flatmapList turns these lists
     * into single containers, mapGroups puts the empty-id "All cameras" group first and
     * groupsWithCameras collects the survivors into one list. noCache is passed to both loaders.
     */
    private fun loadGroups(client: Client, noCache: Boolean = false) {
        client.loadGroupsSource(noCache)
            .flatmapList()
            .mapGroups()
            .groupsWithCameras(client)
            .onEach { groups ->
                val selectedGroup = groups.firstOrNull { group -> group.id() == settings.camerasLayoutId }
                // The selection is the container whose id equals settings.camerasLayoutId; with an
                // empty layout id this is the leading empty-id group, and it is null when nothing
                // matches.
                _state.value = _state.value?.copy(
                    groups = groups,
                    selectedGroup = selectedGroup
                )
                // False both for a null selection and for the empty-id "All cameras" group.
                isAnyGroupChosen = selectedGroup?.id()?.isNotEmpty() == true
            }
            .catch { error ->
                Timber.e(error, "error load groups")
                // On failure the group list is emptied, while selectedGroup keeps its previous
                // value.
                _state.value = _state.value?.copy(
                    groups = listOf()
                )
            }
            .launchIn(viewModelScope)
    }

    /**
     * Cancelling first keeps a single live-limit listener. take(1) ends the listener after the
     * first event that passes the filter, so the plate is raised once until showCameras re-arms
     * it.
     */
    private fun restartLimitReached() {
        listenLimitReached.cancel()
        Timber.d("fei restartLimitReached")
        // The first flowOn runs the logging, the filter and the analytics call on Default; the
        // second runs the state write below on Main.
        listenLimitReached = playbackManager.limitReachedFlow
            .onEach { logLimitReached() }
            .limitReachedFilter(this)
            .take(1)
            .onEach { onLimitReachedFiltered() }
            .flowOn(Dispatchers.Default)
            .onEach {
                Timber.d("fei show plate")
                _state.value = _state.value?.copy(showLimitedPlate = true)
            }
            .flowOn(Dispatchers.Main)
            .catch { error -> onLimitReachedError() }
            .launchIn(viewModelScope)
    }

    private fun showCameras() {
        // The method is read from prefs rather than state; sortBy writes both before calling this.
        val cameraSortingMethod = Sorting.Cameras.entries[prefs.camerasSortingMethodIndex]
        // The sequence is lazy, so the filtering and sorting run when toList is called inside the
        // Main coroutine below. They use the settings and state values current at that moment, not
        // at the time of this call. The layout and manual-order filters run before sorting (the
        // manual comparison orders only listed cameras), and the other filters run after it.
        cameras
            .asSequence()
            .filter { camera -> this.layoutFilterCameras(camera) }
            .filter { camera -> this.filterCameras(cameraSortingMethod, camera) }
            .sortedWith { item1, item2 -> sortCameras(cameraSortingMethod, item1, item2) }
            .filter { camera -> this.searchTextFilterCameras(camera) }
            .filter { camera -> this.activationFilterCameras(camera) }
            .map { camera -> this.cameraItem(camera) }
            .let { filtered ->
                viewModelScope.launch(Dispatchers.Main) {
                    // toList here runs the lazy sequence, and clearing before adding makes the
                    // list hold exactly the new result.
                    cameraItems.clear()
                    cameraItems.addAll(filtered.toList())
                    // Empty when no camera passes the filters, otherwise Idle; this replaces
                    // Progress or Error set by start or refresh.
                    _state.value = _state.value?.copy(
                        progress = if (cameraItems.isEmpty()) Loading.Empty else Loading.Idle
                    )
                }
            }
        // Re-armed on every redisplay, so a search or filter change lets the plate appear again.
        restartLimitReached()
    }

    private fun MulticamModel.searchTextFilterCameras(camera: Camera): Boolean {
        val query = _state.value?.search ?: ""
        // Case-insensitive substring match with an empty query letting every camera through, so
        // "door" matches "Front Door".
        return query.isEmpty() || camera.name.contains(query, true)
    }

    /**
     * Active cameras always pass; inactive ones pass only when the state flag is true.
     */
    private fun MulticamModel.activationFilterCameras(camera: Camera) =
        camera.active || state.value?.showDisactivatedCameras == true

    /**
     * With no layout chosen (empty id) every camera passes; otherwise only ids that onGroupChosen
     * stored in layoutCameraIds.
     */
    private fun MulticamModel.layoutFilterCameras(camera: Camera) =
        settings.camerasLayoutId.isEmpty() || settings.layoutCameraIds.contains(camera.id)

    /**
     * No online state is set here; entries keep the CameraItem default until a device event
     * reaches updateCameraState.
     */
    private fun MulticamModel.cameraItem(camera: Camera) =
        CameraItem(serverId, camera.id, camera.name, location = camera.location, active = camera.active)

    /**
     * Filter by manual order only if no group is chosen and there are manually ordered cameras.
     * Hide camera if it is missing from the sorted list or disabled there.
     */
    private fun MulticamModel.filterCameras(
        cameraSortingMethod: Sorting.Cameras,
        camera: Camera
    ) = if (
        cameraSortingMethod == Sorting.Cameras.Manual &&
        !isAnyGroupChosen &&
        settings.cameraIds.isNotEmpty()
    ) {
        // With cameraIds [A enabled, B disabled], A is kept, B is hidden, and an unlisted camera C
        // is hidden too.
        settings.cameraIds.firstOrNull { it.cameraId == camera.id }?.isEnabled == true
    } else true

    /**
     * sortedWith is stable, so the else branch (0) leaves cameras in their camerasAll order.
     */
    private fun sortCameras(cameraSortingMethod: Sorting.Cameras, camera1: Camera, camera2: Camera) =
        when (cameraSortingMethod) {
            Sorting.Cameras.Name -> CameraSortFunctions.compareByName(camera1, camera2)
            Sorting.Cameras.Id -> CameraSortFunctions.compareById(camera1, camera2)
            Sorting.Cameras.Server -> CameraSortFunctions.compareByServer(camera1, camera2)
            Sorting.Cameras.Manual -> sortCamerasManual(camera1, camera2)
            else -> 0
        }

    /**
     * Returning 0 here keeps the order the cameras arrived in, because the sort is stable.
     */
    private fun sortCamerasManual(camera1: Camera, camera2: Camera): Int {
        if (isAnyGroupChosen) {//sort by server order provided by backend
            return 0
        }
        val index1 = settings.cameraIds.indexOfFirst { it.cameraId == camera1.id }
        val index2 = settings.cameraIds.indexOfFirst { it.cameraId == camera2.id }
        // Both listed: list position decides, so with cameraIds [C, A], C sorts before A. If
        // either is unlisted, the ids are compared instead.
        return if (index1 != -1 && index2 != -1) index1 compareTo index2 else CameraSortFunctions.compareById(camera1, camera2)
    }

    private fun stopListeningCamerasStateChanges() = listeningConfigEvents.cancel()

    /**
     * The request lists every loaded camera id at subscription time, so cameras loaded later are
     * covered only after a new subscription. Each connected client from clientProvider.last gets
     * the request sent before its state flow is merged in.
     */
    private fun subscribeEventsStream() {
        Timber.d("listenCamerasStateChanges")
        stopListeningCamerasStateChanges()
        val stateRequest = CameraState.Request()
        stateRequest.includeCameraIds = cameras.map { camera ->
            StringUtils.withHosts(camera.id)
        }
        listeningConfigEvents = clientProvider.last
            .filter { client -> client.isConnected }
            .map { client -> client.stateEvents() }
            .filterNotNull()
            .onEach { stateEvents -> stateEvents.requestCameraStates(stateRequest) }
            .flatMapMerge { stateEvents -> stateEvents.cameraStatesFlow() }
            .onEach { cameraStates ->
                cameraStates
                    .filterIsInstance<CameraListUpdate>()
                    .forEach { update -> listUpdatePublishSubject.emit(update) }
                // Device events update single tiles directly, while list updates go through the
                // debounced subject and end in a full refresh.
                cameraStates
                    .filterIsInstance<DeviceStateEvent>()
                    .forEach { event ->
                        updateCameraState(event.cameraId(), event.isActivated())
                    }
            }
            .catch { onCameraStatesError(it) }
            .launchIn(viewModelScope)
    }

    /**
     * Only Online counts as activated; every other state becomes Lost in updateCameraState.
     */
    private fun DeviceStateEvent.isActivated() = state() == OnlineState.Online

    fun addColumns(value: Int) {
        // Clamped to 1..10, so 10 + 1 stays 10 and 1 - 1 stays 1; the state is set in init, so the
        // assertion holds.
        val columns = (_state.value!!.columns + value).coerceIn(1, 10)
        _state.value = _state.value?.copy(columns = columns)
        prefs.columns = columns
    }

    /**
     * Change visibility inactive cameras in list
     */
    fun changeShowDisactivatedCameras() {
        // The pref is toggled first and then copied into state, because activationFilterCameras
        // reads the flag from state.
        prefs.showDisactivatedCameras = !prefs.showDisactivatedCameras
        _state.value = _state.value?.copy(showDisactivatedCameras = prefs.showDisactivatedCameras)
        showCameras()
    }

    /**
     * Leave search mode and clear the search request
     */
    fun finishSearch() {
        // Clearing the query redisplays the full list before search mode is turned off.
        search("")
        _state.value = _state.value?.copy(searchMode = false)
    }

    fun hidePlate() {
        _state.value = _state.value?.copy(showLimitedPlate = false)
    }

    fun onClick(cameraId: String) {
        Timber.i("click on camera tile: $cameraId")
        // Nothing is pushed while App.backstack is null.
        App.backstack?.push(NavTarget.Camera(cameraId = cameraId, serverId = serverId))
    }

    fun onGroupChosen(container: CamerasContainer) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val client = clientProvider.last.first()
                // Group cameras come from the group API, and layout cameras are looked up by id in
                // the configuration. Other containers, and layouts on a client without layout
                // support, get all cameras; empty ids are dropped.
                val cameras = when {
                    container is Group -> client.groups().getCamerasOfGroup(container.id())
                    container is Layout && client.layouts() != null -> client.layouts()!!.camerasOfLayout(container.id).map { client.configuration().cameraById(it) }
                    else -> client.configuration().camerasAll()
                }.map { camera -> camera.id }.filter { id ->
                    id.isNotEmpty()
                }.toList()

                Timber.i("group chosen: ${container.name}, cameras: $cameras")
                // Choosing the empty-id "All cameras" container stores an empty layout id, which
                // makes layoutFilterCameras pass every camera.
                settings = settings.copy(
                    layoutCameraIds = cameras,
                    camerasLayoutId = container.id()
                )
                // The choice is persisted per server, so start and sortBy later read it back
                // through features.get.
                features.put(settings)
                isAnyGroupChosen = container.id().isNotEmpty()
                // selectedGroup is written on Main, while showCameras below is called from this IO
                // coroutine and moves its own list writes to Main.
                viewModelScope.launch(Dispatchers.Main) {
                    onGroupChosenUpdate(_state, container)
                }
                showCameras()
                analytics.groupItemSelected(container.name, container::class.simpleName ?: "")
            }catch (e: Exception){
                Timber.e(e, "error show cameras ${container::class.java.simpleName}")
            }
        }
    }

    fun onLifecycleStart() {
        // liveVideo is re-read from prefs when the screen becomes visible again.
        _state.value = _state.value?.copy(liveVideo = prefs.liveVideoInMulticam)
        if (connected) {
            subscribeEventsStream()
        }
    }

    fun onLifecycleStop() {
        stopListeningCamerasStateChanges()
    }

    override fun onMapClick() {
        _state.value = _state.value?.copy(mapClickItems = "")
    }

    override fun onMapItemClick(cameraId: String) {
        onClick(cameraId)
    }

    override fun onMapReady() {
        Timber.i("onMapReady")
        // A new map copy is stored along with mapReady, so observers see a changed cameraStates
        // value.
        val mapCameraStates = _state.value?.cameraStates?.toMutableMap() ?: mutableMapOf()
        _state.value = _state.value?.copy(mapReady = true, cameraStates = mapCameraStates)
    }

    override fun onMapClusterClick(cameras: List<Camera>) {
    }

    fun refresh() {
        Timber.i("refresh config")
        // Clearing the list and showing Progress happen before the reconnect, and the previous
        // refresh job is cancelled so two reloads do not overlap.
        cameraItems.clear()
        _state.value = _state.value?.copy(progress = Loading.Progress())
        refreshing.cancel()
        connected = false
        refreshing = clientProvider.last
            .onEach { client ->
                client.connect(forceRefresh = true)
                // Groups are reloaded with noCache set to true, bypassing any cached group and
                // layout lists.
                loadGroups(client, true)
                cameras = client.configuration().camerasAll()
                Timber.d("clear caches for serverId=${prefs.serverId}")
                // Cached snapshots for each camera, keyed by server id and camera id, are deleted
                // so tiles load fresh images after the reload.
                cameras.forEach { camera -> snapshotCache.del(snapshotCache.makeKey(client.server.id, camera.id)) }
                showCameras()
                connected = true
            }
            .catch { error ->
                Timber.e(error, "connection error")
                // A failure leaves connected false and shows the error state.
                _state.value = _state.value?.copy(progress = Loading.Error())
            }
            .launchIn(viewModelScope)
    }

    fun search(value: String) {
        _state.value = _state.value?.copy(search = value)
        Timber.i("search: $value")
        showCameras()
    }

    fun setLiveVideo(isEnabled: Boolean) {
        prefs.liveVideoInMulticam = isEnabled
        _state.value = _state.value?.copy(liveVideo = isEnabled)
    }

    fun setNeverShowInfo(state: Boolean) {
        // The pref is stored inverted: choosing never-show stores false, which limitReachedFilter
        // then reads as "do not show".
        prefs.multicamLiveLimitShowInfo = !state
    }

    fun setPlayMethod(method: Player.Method, keyframes: Boolean?) {
        Timber.d("setPlayMethod: playMethod=${method.name}, keyframes=$keyframes")
        prefs.playMethodName = method.name
        _state.value = _state.value?.copy(
            playMethod = method,
            keyFrames = keyframes,
        )
        // A null keyframes value is written into state but leaves the stored pref unchanged.
        keyframes?.let {
            prefs.keyframes = keyframes
        }
    }

    fun setSource(source: GeoSource) {
        // Stored as the ordinal; init reads it back with a GoogleNormal fallback.
        prefs.mapSourceIndex = source.ordinal
        _state.value = _state.value?.copy(source = source)
        analytics.uiAction("Maps", "set source: ${source.name}")
    }

    fun sortBy(mode: Sorting.Cameras) {
        prefs.camerasSortingMethodIndex = mode.ordinal
        _state.value = _state.value?.copy(cameraSortingMethod = mode)
        Timber.i("sort by ${mode.name}")
        analytics.uiAction("Multicam", "sort by ${mode.name}")
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The server settings are reloaded for the current client before redisplay, so the
                // manual order reflects what features holds now.
                val client = runBlocking { currentClientForSort() }
                settings = features.get(client.server.id)
                showCameras()
            } catch (error: Exception) {
                Timber.e(error)
            }
        }
    }

    /**
     * Load config
     * Show cameras
     * Listen config changes
     */
    fun start() {
        analytics.screenShown("Multicam")
        // The list is cleared at once, so stale tiles are not shown while the client connects.
        cameraItems.clear()

        clientProvider.last
            .onEach { client ->
                settings = features.get(client.server.id)
                serverId = client.server.id
            }
            .flatMapConcat { client -> client.clientStartFlow() }
            .onEach { client ->
                val playMethod = Player.Method.playMethodByName(
                    server = client.server,
                    name = prefs.playMethodName
                )
                val playMethods = Player.Method.playMethods(client.server, true)
                // The map option needs at least one camera with a valid location and no Map route
                // in any of the three feature lists. If the route appears in visible, hidden or
                // cut, limitedAppVersion is true.
                val isMap = client.configuration().cameras().any { it.location.valid() }
                val settings = features.get(serverId)
                val limitedAppVersion = settings
                    .run { featuresVisible + featuresHidden + featuresCut }
                    .contains(NavTarget.Map().route)
                viewModelScope.launch(Dispatchers.Main) {
                    startUi(
                        model = this@MulticamModel,
                        client = client,
                        isMap = isMap,
                        limitedAppVersion = limitedAppVersion,
                        playMethod = playMethod,
                        playMethods = playMethods
                    )
                }
                // cameras must be assigned before showCameras and subscribeEventsStream, which
                // both read it; connected is set last.
                cameras = client.configuration().camerasAll()
                showCameras()
                loadGroups(client)
                subscribeEventsStream()
                connected = true
            }
            .flowOn(Dispatchers.IO)
            .catch { error ->
                Timber.e(error, "error show cameras")
                _state.value = _state.value?.copy(progress = Loading.Error())
            }
            .launchIn(viewModelScope)
    }

    /**
     * Enter search mode
     */
    fun startSearch() {
        _state.value = _state.value?.copy(
            searchMode = true
        )
    }

    fun switchViewType() {
        val current = _state.value
        // The assertion relies on the state set in init.
        _state.value = _state.value?.copy(viewMode = current!!.viewMode.switch())
    }

    override fun visibleItems(items: List<String>) {
        _state.value = _state.value?.copy(visibleItems = items)
    }

    /**
     * Every debounced camera-list update leads to a full reload through refresh.
     */
    private fun refreshCamerasAfterUpdate(model: MulticamModel) = model.refresh()

    /** The groups, then the layouts where the server has them. */
    private fun Client.loadGroupsSource(noCache: Boolean): Flow<List<CamerasContainer>> = flow {
        // Groups come first, and layouts are emitted only when the client returns a layouts API.
        emit(groups().groups(noCache))
        layouts()?.let { emit(it.layouts(noCache)) }
    }.flowOn(Dispatchers.IO)

    /** "All cameras" (an empty id: no group) leads the list. */
    private fun Flow<CamerasContainer>.mapGroups(): Flow<CamerasContainer> = onStart { emit(Group()) }

    /** The containers that hold cameras, as one list. */
    private fun Flow<CamerasContainer>.groupsWithCameras(client: Client): Flow<List<CamerasContainer>> = flow {
        // Layouts are kept only when they contain cameras, and groups when they have an empty id
        // or camerasCount > 0, so a group with camerasCount 0 is dropped. Other container types
        // are always kept.
        emit(filter { container ->
            when (container) {
                is Layout -> client.layouts()?.camerasOfLayout(container.id).orEmpty().isNotEmpty()
                is Group -> container.id().isEmpty() || container.camerasCount > 0
                else -> true
            }
        }.toList())
    }.flowOn(Dispatchers.IO)

    /**
     * The listener logs every limit event, before limitReachedFilter decides whether to react.
     */
    private fun logLimitReached() = Timber.d("fei limit reached")

    /** The plate shows while live video is on and the user has not asked never to see it. */
    private fun <T> Flow<T>.limitReachedFilter(model: MulticamModel): Flow<T> =
        filter { prefs.multicamLiveLimitShowInfo && model.state.value?.liveVideo == true }

    /**
     * Counted only for events that passed the filter.
     */
    private fun onLimitReachedFiltered() = analytics.uiAction("Multicam", "live limit reached")

    private fun onLimitReachedError() = Timber.e("error listening to the live limit")

    /**
     * Replacing the entry by index lets Compose update that tile alone. cameraStates is updated
     * even when the camera is filtered out of the list, so the map still tracks it; for example, a
     * Lost event for X adds X to Lost.
     */
    private fun updateCameraState(cameraId: String, isActivated: Boolean) {
        val onlineState = if (isActivated) OnlineState.Online else OnlineState.Lost
        val index = cameraItems.indexOfFirst { it.cameraId == cameraId }
        if (index >= 0) cameraItems[index] = cameraItems[index].copy(state = onlineState, active = isActivated)
        _state.value = _state.value?.copy(cameraStates = _state.value?.cameraStates.orEmpty() + (cameraId to onlineState))
    }

    private fun onCameraStatesError(e: Throwable) = Timber.e(e, "error listening to camera states")

    private fun onGroupChosenUpdate(state: MutableLiveData<MulticamState>, container: CamerasContainer) {
        // Runs on Main from onGroupChosen, so the selection changes after the settings are saved.
        state.value = state.value?.copy(selectedGroup = container)
    }

    /**
     * Suspends until clientProvider.last provides a client and takes only the first one.
     */
    private suspend fun currentClientForSort(): Client = clientProvider.last.first()

    private fun Client.clientStartFlow(): Flow<Client> = flow {
        // Connects without forceRefresh and emits the same client, so the next step sees a
        // connected client or the error reaches catch.
        if (!isConnected) connect(false)
        emit(this@clientStartFlow)
    }

    private fun startUi(
        model: MulticamModel,
        client: Client,
        isMap: Boolean,
        limitedAppVersion: Boolean,
        playMethod: Player.Method,
        playMethods: List<Player.Method>,
    ) {
        Timber.d("startUi: server=${client.server.id}, isMap=$isMap, limited=$limitedAppVersion")
        // The map is offered only when cameras have locations and the build is not limited; the
        // play method and its options come from the server.
        model._state.value = model._state.value?.copy(
            playMethod = playMethod,
            playMethods = playMethods,
            mapAvailable = isMap && !limitedAppVersion,
        )
    }
}
