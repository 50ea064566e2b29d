/*
 * Base view model for search screens that builds the camera filter list. It takes each client
 * emitted for serverId, keeps the cameras that have a detector matching the subclass's
 * detectorTypes, sorts them and writes them into the shared state. The init block seeds that
 * state, so the later copy has a value to update.
 */
package com.pelrafen.an4.ui.search

import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.detectors.EventsState
import com.pelrafen.an4.ui.utils.events.EventsModelBase
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.api.axxonnext.AxxonNextConfiguration
import com.pelrafen.model.axxonnext.CameraSortFunctions
import com.pelrafen.model.axxonnext.DetectorType
import com.pelrafen.utils.Analytics
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

abstract class SearchModel(
    val clientProvider: ClientProvider,
    val prefs: Prefs,
    val analytics: Analytics
) : EventsModelBase(clientProvider, prefs, analytics) {

    override fun onLifecycleStart() {
    }

    override fun onLifecycleStop() {
    }

    final override fun fillFilterValuesCameras() {
        // Sorting is stable: cameras are ordered by name, then active cameras move to the front,
        // and each group keeps its name order.
        clientProvider.get(serverId)
            .map { client ->
                return@map client.configuration().cameras()
                    .filter { camera ->
                        if (client.configuration() is AxxonNextConfiguration) {
                            // keep only cameras that have at least one detector of a supported type
                            val detectors = (client.configuration() as AxxonNextConfiguration)
                                .detectors[camera.id] ?: return@filter false
                            // Cameras with no entry in the detectors map are already dropped; one
                            // matching detector is enough to keep the camera.
                            return@filter detectors
                                .any { detector ->
                                    detectorTypes.any {
                                        // This is a case-insensitive substring test, so a type
                                        // string that only contains the entry's name still
                                        // matches.
                                        detector.type.contains(it.name, ignoreCase = true)
                                    }
                                }
                        } else {
                            // Other configuration types have no detector data, so every camera is
                            // kept.
                            return@filter true
                        }
                    }
                    .sortedWith { c, c2 -> CameraSortFunctions.compareByName(c, c2) }
                    .sortedBy { !it.active }
                    .toList()
            }
            .onEach { cameras ->
                _state.value = state.value?.copy(cameras = cameras)

                // A default camera is picked only when none is selected, so an existing choice
                // survives reloads; an empty list leaves it as "".
                if (cameraId.isEmpty()) {
                    cameraId = cameras.firstOrNull()?.id ?: ""
                }
            }
            .catch { e ->
                Timber.e(e)
            }
            .launchIn(viewModelScope)
    }

    abstract val detectorTypes: List<DetectorType>

    init {
        // A stored appearance index outside the enum's range falls back to LIST.
        _state.value = EventsState(
            appearance = Appearance.entries.getOrNull(prefs.alarmEventsAppearance)
                ?: Appearance.LIST,
            showCameraSelect = false,
        )
    }
}
