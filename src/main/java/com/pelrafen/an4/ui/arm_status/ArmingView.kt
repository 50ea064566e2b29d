/*
 * Shows the current server's cameras as a list with one arm switch each, and sends the opposite
 * arm state when a row or its switch is used. ArmingModel loads the entries through its loader
 * block, ArmingView hosts it in ListScreen, and armingListItem draws each entry, passing its
 * toggle back to ArmingModel.toggle.
 */
package com.pelrafen.an4.ui.arm_status

import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.ListModel
import com.pelrafen.an4.ui.utils.ListScreen
import com.pelrafen.an4.ui.utils.currentClient
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.ArmState
import com.pelrafen.utils.ui.ListItemPro

/** A camera of the arming list and its arm state. */
data class ListItem(val id: String, val name: String, val state: ArmState, val enabled: Boolean)

/** The cameras of the current server with their arm states; toggle arms a disarmed camera and disarms an armed one. */
class ArmingModel : ListModel<ListItem>({
    /**
     * Each arming state from the server maps field for field onto a ListItem, in the order the
     * server returns them.
     */
    currentClient().arming().armingStates().map { ListItem(it.id, it.name, it.armState, it.enabled) }
}) {
    fun toggle(item: ListItem) = act {
        // check throws an IllegalStateException with the text "name: refused" when the server
        // answers false; when it answers true the block ends with an empty string.
        check(currentClient().arming().setArmState(item.id, !item.state)) { "${item.name}: refused" }
        ""
    }
}

@Composable
fun ArmingView() {
    val serverId = remember { App.component.prefs().serverId }
    // The server id is read once through remember and its text keys the model, so the key stays as
    // it was when the screen was first composed.
    val model = screenModel(serverId.toString()) { App.component.armingModel() }
    ListScreen(stringResource(R.string.nav_arming), model, iconz.Security, stringResource(R.string.no_arming_cameras)) {
        armingListItem(it) { item -> model.toggle(item) }
    }
}

/**
 * The switch is checked only for ARMED, so any other state reads as disarmed. The switch ignores
 * the value it reports, and both it and the row call onToggle with the item; neither acts while
 * the item is not enabled.
 */
@Composable
fun armingListItem(item: ListItem, onToggle: (ListItem) -> Unit) = ListItemPro(
    title = item.name,
    caption = stringResource(if (item.state == ArmState.ARMED) R.string.armed else R.string.disarmed),
    trailingContent = { Switch(item.state == ArmState.ARMED, { onToggle(item) }, enabled = item.enabled) },
    onClick = { if (item.enabled) onToggle(item) },
)
