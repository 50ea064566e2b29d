/*
 * Builds the parts of the multicam screen: the toolbar with its search field and menus, the plate
 * and dialog for the live-video limit, the map panel, and the heading for cameras without a
 * location. Every control calls a MulticamModel method and reads MulticamState; apart from the
 * dialog's never-show box, none keeps state of its own. The map panel reuses CamerasMap with the
 * multicam model as its listener, so map clicks and visible cameras reach the same model that the
 * grid uses.
 */
package com.pelrafen.an4.ui.multicam.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.RadioButtonChecked
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.maps.CamerasMap
import com.pelrafen.an4.ui.maps.GeoSource
import com.pelrafen.an4.ui.multicam.MulticamModel
import com.pelrafen.an4.ui.multicam.MulticamState
import com.pelrafen.an4.ui.multicam.ViewMode
import com.pelrafen.an4.ui.multicam.multicamModel
import com.pelrafen.an4.ui.multicam.viewModeButtonContent
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.ui.utils.titleResId
import com.pelrafen.model.Sorting
import com.pelrafen.utils.ui.Dialog1
import com.pelrafen.utils.ui.MenuItem
import com.pelrafen.utils.ui.OverflowMenuIcon
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import com.squareup.phrase.Phrase

/**
 * Menu items show these glyphs as plain icons instead of real check controls: check boxes for
 * toggles and radio marks for one-of choices.
 */
private fun checkIcon(checked: Boolean) = if (checked) iconz.CheckBox else iconz.CheckBoxOutlineBlank
private fun radioIcon(checked: Boolean) = if (checked) iconz.RadioButtonChecked else iconz.RadioButtonUnchecked

/**
 * mapOf keeps insertion order, so the sort options appear in the menu in the order listed here.
 */
private val sortingLabels = mapOf(
    Sorting.Cameras.Name to R.string.multicam_sort_name,
    Sorting.Cameras.Id to R.string.multicam_sort_id,
    Sorting.Cameras.Server to R.string.multicam_sort_server,
    Sorting.Cameras.Manual to R.string.multicam_sort_manual,
)

/** The toolbar (or, in search mode, the search field): the chosen group, the view mode, groups and options. */
@Composable
fun toolbarContent(model: MulticamModel, state: MulticamState) {
    // Search mode replaces the whole toolbar with a single-line field; each keystroke goes to
    // model.search, and the close icon ends the search.
    if (state.searchMode) {
        TextField(
            value = state.search,
            onValueChange = model::search,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.multicam_search)) },
            singleLine = true,
            trailingIcon = { MenuItem(iconz.Close) { model.finishSearch() } },
        )
        return
    }
    val allCameras = stringResource(R.string.all_cameras)
    // A chosen group with an empty name is shown under the all-cameras label; with no group
    // chosen, the title is the generic cameras label.
    Toolbar(
        title = state.selectedGroup?.name?.ifEmpty { allCameras } ?: stringResource(R.string.cameras),
        actions = {
            MenuItem(iconz.Search) { model.startSearch() }
            if (state.mapAvailable) TextButton(onClick = model::switchViewType) { viewModeButtonContent(state.viewMode) }
            OverflowMenuIcon(iconz.FilterList) {
                // Groups are compared by id(), so the radio mark follows the chosen group even
                // when the state holds a different instance of it.
                state.groups.forEach { group ->
                    MenuItem(radioIcon(group.id() == state.selectedGroup?.id()), group.name.ifEmpty { allCameras }) {
                        hideOverflowMenu()
                        model.onGroupChosen(group)
                    }
                }
            }
            OverflowMenuIcon(iconz.MoreVert) {
                // The sort menu stays open after a choice, unlike the group menu, which calls
                // hideOverflowMenu first.
                sortingLabels.forEach { (mode, label) ->
                    MenuItem(radioIcon(mode == state.cameraSortingMethod), labelTextId = label) { model.sortBy(mode) }
                }
                HorizontalDivider()
                MenuItem(checkIcon(state.showDisactivatedCameras), labelTextId = R.string.multicam_show_disactivated) {
                    model.changeShowDisactivatedCameras()
                }
                // The toggle writes the opposite of the value in the current state.
                MenuItem(checkIcon(state.liveVideo), labelTextId = R.string.multicam_live_video) { model.setLiveVideo(!state.liveVideo) }
                HorizontalDivider()
                // Choosing a method keeps the current keyFrames; the key-frames item keeps the
                // method and flips the flag, with null treated as off, so null becomes true.
                state.playMethods.forEach { method ->
                    MenuItem(radioIcon(method == state.playMethod), labelTextId = method.titleResId()) {
                        model.setPlayMethod(method, state.keyFrames)
                    }
                }
                MenuItem(checkIcon(state.keyFrames == true), labelTextId = R.string.multicam_keyframes) {
                    model.setPlayMethod(state.playMethod, state.keyFrames != true)
                }
                // Tile sources are offered only in map mode.
                if (state.viewMode == ViewMode.GEOMAP) {
                    HorizontalDivider()
                    GeoSource.entries.forEach { source ->
                        MenuItem(radioIcon(source == state.source), source.name) { model.setSource(source) }
                    }
                }
            }
        },
    )
}

/** The "live limit reached" plate at the bottom of the grid. */
@Composable
fun OverLimitView(onClick: () -> Unit) = Box(Modifier.fillMaxSize().padding(Margin.M), Alignment.BottomCenter) {
    // The whole plate is a single clickable surface in the error container colour.
    Surface(onClick = onClick, shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.errorContainer) {
        Row(Modifier.padding(Margin.M), Arrangement.spacedBy(Margin.S), Alignment.CenterVertically) {
            Icon(iconz.Info, contentDescription = null)
            Text(stringResource(R.string.multicam_live_limit_reached))
        }
    }
}

/** Why some tiles show still frames; the user may ask never to see the plate again. */
@Composable
fun OverLimitDialog(onDismiss: () -> Unit, onHideSelected: (Boolean) -> Unit) =
    Dialog1(onDismiss, stringResource(R.string.multicam_live_limit_reached)) {
        // The never-show box belongs to the dialog and starts unchecked each time it opens; every
        // change is reported at once through onHideSelected, not when OK is pressed.
        var hide by remember { mutableStateOf(false) }
        // Phrase fills the count placeholder of the string resource with
        // prefs.multicamLiveLimitCount.
        Text(Phrase.from(stringResource(R.string.multicam_live_limit_info))
            .put("count", App.component.prefs().multicamLiveLimitCount).format().toString())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(hide, onCheckedChange = { hide = it; onHideSelected(it) })
            Text(stringResource(R.string.multicam_never_show))
        }
        // OK only dismisses, since the checkbox choice has already been sent.
        TextButton(onClick = onDismiss, Modifier.align(Alignment.End)) { Text(stringResource(android.R.string.ok)) }
    }

/** The map above its cameras (ui.maps' CamerasMap); the model hears its clicks and what it shows. */
@Composable
fun MapView(modifier: Modifier) {
    // Uses the same activity-scoped model as the grid, so the map and the tiles share one state.
    val model = multicamModel()
    val state by model.state.observeAsState(MulticamState())
    // Cameras without a valid location are left out of the map, and the list is rebuilt on each
    // recomposition.
    val items = model.cameraItems.filter { it.location.valid() }.map { it.toClusterItem() }
    // No focus is given, so when it loads the map fits all items.
    CamerasMap(modifier.fillMaxWidth(), state.source, items, state.cameraStates, model)
}

/** The heading of the cameras that are not on the map. */
@Composable
fun LocationListView(onClick: () -> Unit) = Text(
    stringResource(R.string.multicam_no_location),
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = Margin.S),
    style = MaterialTheme.typography.titleSmall,
)
