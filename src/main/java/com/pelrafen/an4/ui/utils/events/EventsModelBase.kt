/*
 * Abstract view-model base that keeps the filter settings of an event list and mirrors each change
 * into the shared EventsState. Most setters store the field, log, report a UI action to analytics
 * and copy the new value into _state. The interval and camera setters then mark hasChanges, while
 * the sort direction setter calls refresh at once. Subclasses supply refresh and the lifecycle
 * hooks. init must run before use; it sets serverId ahead of cameraId because the camera setter
 * looks up the camera name on the client for the current serverId. Appearance and image cropping
 * are persisted through Prefs.
 */
package com.pelrafen.an4.ui.utils.events

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.detectors.EventsState
import com.pelrafen.an4.ui.detectors.SortDirection
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.utils.AxxonNextEventSmartType
import com.pelrafen.an4.utils.FilterInterval
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.axxonnext.CameraSortFunctions
import com.pelrafen.utils.Analytics
import com.pelrafen.utils.ui.Loading
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

abstract class EventsModelBase(
    private val clientProvider: ClientProvider,
    private val prefs: Prefs,
    private val analytics: Analytics,
) : ViewModelBase<EventsState>() {

    var smartEventType: AxxonNextEventSmartType? = null
    val events: (SnapshotStateList<AlarmEvent>) = mutableStateListOf()

    /**
     * Starts at -1 and cannot be reset to it: assigning -1 is ignored, so a server chosen earlier
     * stays in effect.
     */
    open var serverId: Long = -1
        set(value) {
            if (value != -1L) {
                field = value
            } else {
                Timber.w("set serverId ignored")
            }
        }

    // Stored ordinal if valid, otherwise tiles on TV and a list elsewhere
    open var appearance: Appearance = prefs.alarmEventsAppearance.let { ordinal ->
        if ((0 <= ordinal) and (ordinal < Appearance.entries.size))
            Appearance.entries[ordinal]
        else if (prefs.tvMode)
            Appearance.TILE
        else
            Appearance.LIST
    }
        set(value) {
            field = value
            Timber.d("set appearance to ${appearance}")
            // Stores the ordinal that the initializer above reads back on the next construction.
            prefs.alarmEventsAppearance = appearance.ordinal
            _state.value = state.value?.copy(appearance = appearance)
        }

    open var filterInterval: FilterInterval = FilterInterval.default
        set(newValue) {
            // A user-defined interval with an empty range keeps the current range instead, so
            // choosing custom time with no dates still shows the range that was in effect.
            field = when {
                newValue is FilterInterval.USERDEFINED && newValue.timeInterval().isEmpty() -> FilterInterval.USERDEFINED(
                    field.timeInterval()
                )

                else -> newValue
            }

            Timber.d("set filter interval: ${filterInterval::class.java.simpleName}")

            analytics.uiAction("Events", "filter: interval")

            _state.value = state.value?.copy(
                currentInterval = field,
                currentIntervalName = FilterInterval.nameOf(field)
            )
            hasChanges()
        }

    open var cameraId: String = ""
        set(value) {
            field = value

            analytics.uiAction("Events", "filter: camera")

            // Each assignment starts its own lookup in viewModelScope; if it fails, the camera
            // name in the state is cleared rather than left stale.
            this.clientProvider.get(serverId)
                .map { it.configuration().cameraById(value) }
                .onEach { camera ->
                    _state.value = state.value?.copy(
                        cameraName = camera.name,
                    )
                }
                .catch {
                    _state.value =
                        state.value?.copy(cameraName = "")
                }
                .launchIn(viewModelScope)

            hasChanges()
        }

    /**
     * Descending by default.
     */
    open var sortDirection: SortDirection = SortDirection.DSC
        set(value) {
            field = value
            Timber.d("set sort direction ${sortDirection}")

            analytics.uiAction("Events", "filter: sort direction")

            _state.value = state.value?.copy(sortDirection = value)
            refresh()
        }

    var withArchive: Boolean = true
    /**
     * cancel() stops whatever Job is stored here; the initial Job has no work attached.
     */
    var process: Job = Job()

    init {
        // Runs after the property initializers, so appearance is already resolved; before this
        // point state is null and setters skip their copy.
        _state.value = EventsState(
            appearance = appearance,
            cropImages = prefs.cropEventImages,
        )
    }

    open fun cancel() {
        process.cancel()
    }

    abstract fun onLifecycleStart()

    abstract fun onLifecycleStop()

    open fun fillFilterValuesCameras() {
        clientProvider
            .get(serverId)
            .map { it.configuration().cameras().sortedWith(CameraSortFunctions::compareByName).sortedBy { camera -> !camera.active }.toList() }
            .onEach { _state.value = state.value?.copy(cameras = it) }
            .catch { Timber.e(it) }
            .launchIn(viewModelScope)
    }

    /**
     * Only sets the flag; nothing in this class clears it.
     */
    fun hasChanges() {
        _state.value = state.value?.copy(hasChanges = true)
    }

    open fun init(
        serverId: Long = prefs.serverId,
        cameraId: String = "",
        smartEventType: AxxonNextEventSmartType? = null,
        withArchive: Boolean = true
    ) {
        Timber.i("init EventsModel: serverId=$serverId, cameraId=$cameraId")
        analytics.screenShown(this@EventsModelBase::class.java.simpleName)

        // Must come before cameraId, whose setter fetches the camera from the client for this
        // server.
        this.serverId = serverId
        this.cameraId = cameraId
        this.smartEventType = smartEventType
        this.withArchive = withArchive
        _state.value = state.value?.copy(
            isListMode = !prefs.tvMode,
            loading = Loading.Idle,
            page = 0,
        )

        // The camera choice list is loaded only when no camera is preselected.
        if (cameraId.isEmpty()) fillFilterValuesCameras()
    }

    open fun setCropImages(value: Boolean) {
        prefs.cropEventImages = value
        _state.value = _state.value?.copy(cropImages = value)
    }

    abstract fun refresh()

    fun setTimeFrom(time: Long) {
        // Goes through the filterInterval setter, so analytics records both the interval and the
        // time-from action, and hasChanges is set; the current end time is kept.
        filterInterval =
            FilterInterval.USERDEFINED(
                TimeInterval(
                    time,
                    filterInterval.timeInterval().end
                )
            )

        analytics.uiAction("Events", "filter: time from")
    }

    fun setTimeTo(time: Long) {
        // Mirrors setTimeFrom, keeping the current begin time and replacing only the end.
        filterInterval =
            FilterInterval.USERDEFINED(
                TimeInterval(
                    filterInterval.timeInterval().begin,
                    time
                )
            )

        analytics.uiAction("Events", "filter: time to")
    }
}
