/*
 * Logic for running actions on the current server. ActionsModel lists the server's macros through
 * ListModel and runs one on tap. ObjectActionsModel loads and runs the actions of one camera, and
 * must be given the camera through init before execute. ActionsView reads the server id once and
 * keys its model by it, so each server gets its own list.
 */
package com.pelrafen.an4.ui.actions

import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.ListModel
import com.pelrafen.an4.ui.utils.ListScreen
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.ui.utils.currentClient
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.MacroAction
import com.pelrafen.utils.ui.ListItemPro
import kotlinx.coroutines.launch
import timber.log.Timber

/** The macros of the current server; run one runs it on the server. */
class ActionsModel : ListModel<MacroAction>({ currentClient().actions().macros() }) {
    // Inside act, a false from execute becomes an IllegalStateException with the message "<name>:
    // refused"; on success the block yields the macro's name.
    fun run(action: MacroAction) = act {
        check(currentClient().actions().execute(action.id())) { "${action.name}: refused" }
        action.name
    }
}

@Composable
fun ActionsView() {
    // remember keeps the id read on first composition, so a new server only gets its own model
    // when this view is composed anew.
    val serverId = remember { App.component.prefs().serverId }
    val model = screenModel(serverId.toString()) { App.component.actionsModel() }
    ListScreen(stringResource(R.string.nav_actions), model, iconz.PlayCircle, stringResource(R.string.no_macros)) {
        // Each row runs its macro when clicked.
        ListItemPro(title = it.name, icon = { Icon(iconz.PlayCircle, null) }) { model.run(it) }
    }
}

data class ObjectActionsState(val actions: List<MacroAction> = emptyList())

/** The actions of one object (a camera) of the current server, where its server has object actions. */
class ObjectActionsModel : ViewModelBase<ObjectActionsState>() {
    private var objectId = ""

    /**
     * objectActions() is null on servers without object actions, which gives an empty list. Any
     * failure is logged and also gives an empty list. Each action's id serves as both the id and
     * the name of its MacroAction.
     */
    fun init(cameraId: String) {
        objectId = cameraId
        viewModelScope.launch {
            _state.value = ObjectActionsState(runCatching {
                currentClient().objectActions()?.getActions(cameraId).orEmpty().map { MacroAction(it.id, it.id) }
            }.onFailure { Timber.w(it) }.getOrDefault(emptyList()))
        }
    }

    fun execute(id: String) {
        // objectId is copied before the launch, so the coroutine uses the camera set at call time
        // even if init runs again in the meantime. A null objectActions does nothing, and failures
        // are only logged.
        val target = objectId
        viewModelScope.launch {
            runCatching { currentClient().objectActions()?.executeAction(target, id) }.onFailure { Timber.w(it) }
        }
    }
}
