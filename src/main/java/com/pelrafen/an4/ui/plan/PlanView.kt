/*
 * Loads a server's floor plans and shows one floor's image, with its points coloured by arming
 * state. PlanView creates a PlanModel keyed by server and camera and starts it once with init. Tab
 * and retry clicks go through showFloor. Both paths run load, which fetches the plans, the chosen
 * floor's image and the arming states in one coroutine, then replaces the whole PlanState.
 * colorByItemId and imageResIdByItemId map a point's id and state to its colour and marker
 * drawable.
 */
package com.pelrafen.an4.ui.plan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewModelScope
import com.bumble.appyx.components.backstack.operation.pop
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.BackIcon
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.model.ArmState
import com.pelrafen.model.intellect.map.Floor
import com.pelrafen.utils.ui.EmptyView
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.Toolbar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/** The floors of a server, the one shown with its image, and the states of the points by id. */
data class PlanState(
    val floors: List<Floor> = emptyList(),
    val floor: Int = 0,
    val image: Bitmap? = null,
    val states: Map<String, String> = emptyMap(),
    val loading: Loading = Loading.Idle,
)

/** Loads the floor plans of a server (Intellect) and the image of the floor shown; points' states are arm states. */
class PlanModel(private val clientProvider: ClientProvider) : ViewModelBase<PlanState>() {
    /**
     * Holds -1 until init sets it, and load reads it on every call, so init must run before
     * showFloor.
     */
    private var serverId = -1L

    init {
        // Starting with a state means the copies in load always have a value to copy from.
        _state.value = PlanState()
    }

    /** Shows the floor cameraId is on, else the first. */
    fun init(serverId: Long, cameraId: String) {
        this.serverId = serverId
        // indexOfFirst gives -1 when no floor lists the camera, and coerceAtLeast turns that into
        // 0. For floors [A, B] with the camera only in B, the result is 1; with the camera in
        // neither, it is 0.
        load { floors -> floors.indexOfFirst { cameraId in it.cameraIds }.coerceAtLeast(0) }
    }

    /**
     * Refetches plans, image and states rather than reusing the cached floors, and uses the index
     * as given against the freshly fetched list.
     */
    fun showFloor(index: Int) = load { index }

    private fun load(choose: (List<Floor>) -> Int) {
        viewModelScope.launch {
            // Only loading changes here, so the tabs and the current picture stay visible while
            // the reload runs.
            _state.value = state.value?.copy(loading = Loading.Progress())
            _state.value = try {
                // first() takes the provider's current client for serverId, suspending until one
                // is available.
                val client = clientProvider[serverId].first()
                val plans = client.floorPlan()
                // Only the first emission of plans() is used; a null plans object or null list
                // becomes an empty list and leads to the Empty state.
                val floors = plans?.plans()?.first().orEmpty()
                // An empty result builds a fresh state, dropping any previously shown floors and
                // image.
                if (floors.isEmpty()) PlanState(loading = Loading.Empty) else {
                    val index = choose(floors)
                    val bytes = plans!!.image(floors[index].id)
                    // A failure fetching arming states leaves the map empty instead of failing the
                    // load, and every point then falls to green. Only "armed" and "disarmed" come
                    // from here, so a point with id "CAM.1" that is ARMED is drawn orange.
                    val states = runCatching { client.arming().armingStates() }.getOrDefault(emptyList())
                        .associate { it.id to if (it.armState == ArmState.ARMED) "armed" else "disarmed" }
                    // decodeByteArray returns null for bytes it cannot decode; the state is still
                    // Success, but PlanView then draws no floor.
                    PlanState(floors, index, BitmapFactory.decodeByteArray(bytes, 0, bytes.size), states, Loading.Success())
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled load, such as one ended when the model is cleared,
                // does not end in the error state.
                throw e
            } catch (e: Exception) {
                Timber.w(e)
                // Keeps the previous floors, index and image and only marks the error, so Retry
                // can reload state.floor.
                state.value!!.copy(loading = Loading.Error(e))
            }
        }
    }
}

/** The colour of a point by its state: alarm and failure red, armed orange, fire yellow, off grey, else green. */
fun colorByItemId(states: Map<String, String>, id: String): Color {
    // A point with no entry gets an empty state and reaches the final green branch.
    val state = states[id].orEmpty()
    return when {
        // These are substring checks, so the order matters: alarm and failure win over any other
        // word, and "disarmed" must be tested before "armed", which it contains. "disarmed" gives
        // green, "armed" gives orange.
        state.contains("alarmed") || state.contains("failed") -> Color(0xFFE53935)
        state.contains("disarmed") -> Color(0xFF43A047)
        state.contains("armed") -> Color(0xFFFB8C00)
        state.contains("fire") -> Color(0xFFFDD835)
        // Any state string matching none of these words, including an empty one, is green, the
        // same as disarmed.
        state.contains("disabled") || state.contains("disconnected") -> Color(0xFF9E9E9E)
        else -> Color(0xFF43A047)
    }
}

/** A camera's point (plain object id) or another object's (TYPE.n, TYPE:n). */
@DrawableRes
fun imageResIdByItemId(states: Map<String, String>, id: String): Int =
    if (id.any { it == '.' || it == ':' }) R.drawable.plan_point_object else R.drawable.plan_point_camera

/** The floor plan with cameraId (else the first), its points coloured by their states; other floors in tabs. */
@Composable
fun PlanView(serverId: Long, cameraId: String) {
    // Keyed by server and camera, so opening the plan for another camera creates a new model that
    // picks that camera's floor.
    val model = screenModel("$serverId/$cameraId") { PlanModel(App.component.clientProvider) }
    val state by model.state.observeAsState(PlanState())
    // Runs once per model instance; recompositions do not trigger a reload.
    LaunchedEffect(model) { model.init(serverId, cameraId) }
    Column(Modifier.fillMaxSize()) {
        Toolbar(stringResource(R.string.nav_plan), navigationIcon = { BackIcon() })
        // Tabs appear only with two or more floors; a tab click reloads through showFloor with
        // that index.
        if (state.floors.size > 1) ScrollableTabRow(state.floor) {
            state.floors.forEachIndexed { i, floor ->
                Tab(i == state.floor, onClick = { model.showFloor(i) }, text = { Text(stringResource(R.string.plan_floor, floor.id)) })
            }
        }
        // Drawn above the content, so the previous floor stays visible during a reload.
        if (state.loading is Loading.Progress) LinearProgressIndicator(Modifier.fillMaxWidth())
        Box(Modifier.fillMaxSize()) {
            val image = state.image
            // Error and Empty replace the floor view. Any other state shows the floor only once an
            // image exists.
            when (val loading = state.loading) {
                is Loading.Error -> EmptyView(iconz.ErrorOutline, text = loading.message.ifEmpty { stringResource(R.string.error) }, scope = this) {
                    // Retry reloads the floor index that was shown when the error happened.
                    TextButton(onClick = { model.showFloor(state.floor) }) { Text(stringResource(R.string.retry)) }
                }
                is Loading.Empty -> EmptyView(iconz.Layers, text = stringResource(R.string.plan_none), scope = this)
                else -> if (image != null) FloorView(Modifier.fillMaxSize(), state.floors[state.floor], image, state.states,
                    onBack = { App.backstack?.pop() })
            }
        }
    }
}
