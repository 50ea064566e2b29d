/*
 * Shows the current server's persons as a list screen. The server id is read once from prefs and
 * keys the screen model. The model's loader fetches person details through the current client's
 * configuration. Each row shows a person's name, with the person's id as the caption.
 */
package com.pelrafen.an4.ui.persons

import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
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
import com.pelrafen.model.intellect.PersonDetail
import com.pelrafen.utils.ui.ListItemPro

/** The persons the current server knows (its face database). */
@Composable
fun PersonsView() {
    val serverId = remember { App.component.prefs().serverId }
    // The model is keyed by the server id string, so a different server id gets its own model and
    // list instead of reusing a cached one.
    val model = screenModel(serverId.toString()) { ListModel<PersonDetail> { currentClient().configuration().personDetails() } }
    ListScreen(stringResource(R.string.nav_persons), model, iconz.People, stringResource(R.string.no_persons)) {
        // Rows have an empty click handler, so tapping a person does nothing.
        ListItemPro(title = it.name, caption = it.id, icon = { Icon(iconz.Person, null) }) {}
    }
}
