/*
 * Builds Compose pieces for the camera screen. Toolbar menu items either hand their clicks to the
 * caller or act on their own, pushing the profile target onto App.backstack or storing favourite
 * flags in the "favorites" shared preferences. The events parts read from a shared
 * CameraEventsModel: the list turns a clicked event into an EventItemState, and the search-type
 * list observes screenState and reports picks through onActionClick. ProvideInsets and
 * ScreenContainer wrap content with system-bar padding and an optional collapsible toolbar. The
 * only state held here is the remembered favourite flag.
 */
package com.pelrafen.an4.ui.camera

import android.content.Context
import android.text.format.DateUtils
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.foundation.layout.RowScope
import com.bumble.appyx.components.backstack.operation.push
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.cameraEvents.CameraEventsList
import com.pelrafen.an4.ui.cameraEvents.CameraEventsModel
import com.pelrafen.an4.ui.cameraEvents.CameraEventsScreenState
import com.pelrafen.an4.ui.cameraEvents.CameraEventsState
import com.pelrafen.an4.ui.event.EventItemState
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.theme.Iconz
import com.pelrafen.model.SearchType
import com.pelrafen.utils.ui.MenuItem
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.Videocam

// The camera screen's toolbar actions and the events sheet's parts (CameraView).

@Composable
internal fun ProfileFab(modifier: Modifier = Modifier) =
    SmallFloatingActionButton(onClick = { App.backstack?.push(NavTarget.Profile()) }, modifier = modifier) {
        // If App.backstack is null, the safe call skips the push and the click does nothing.
        Icon(Iconz.Person, contentDescription = null)
    }

/**
 * Shows a close icon when profileFragment is true and a back arrow otherwise, and hands the click
 * to the caller either way.
 */
@Composable
internal fun NavigationIcon(profileFragment: Boolean, onClick: () -> Unit) =
    IconButton(onClick = onClick) { Icon(if (profileFragment) Iconz.Close else Iconz.ArrowBack, contentDescription = null) }

@Composable
internal fun EventsModeNavIcon(screenState: CameraEventsScreenState, onClick: () -> Unit) =
    IconButton(onClick = onClick) { Icon(Iconz.Close, contentDescription = null) }

/** Shown while a motion search (VMDA) is chosen: searches with the figure drawn over the video. */
@Composable
internal fun RowScope.VmdaDrawPanel(visible: Boolean, eventsModel: CameraEventsModel, model: CameraModel) {
    // Nothing is composed while visible is false, so the search item leaves the row entirely.
    if (visible) MenuItem(Iconz.Search, MaterialTheme.colorScheme.primary) {
        // Switches the Events feature on first, then asks the events model to reload.
        model.changeFeatureState(Feature.Events, true)
        eventsModel.refresh()
    }
}

@Composable
internal fun EventsAction(state: CameraViewState, onClick: () -> Unit) {
    // While state.enabled is false the item is not composed, so it takes no room in the row.
    if (state.enabled) MenuItem(Iconz.Notifications, description = stringResource(R.string.events), onClick = onClick)
}

/** The camera marked as a favourite, kept on the device. */
@Composable
internal fun FavoritesAction(cameraId: String) {
    // The flags live in a private preferences file, one Boolean per camera id, and an id never
    // written reads as false.
    val prefs = LocalContext.current.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    // Keying remember on cameraId makes the flag reload from preferences when the camera changes,
    // instead of keeping the previous camera's value.
    var favorite by remember(cameraId) { mutableStateOf(prefs.getBoolean(cameraId, false)) }
    MenuItem(if (favorite) Iconz.Star else Iconz.StarBorder) {
        // The UI state flips first so the icon updates at once, then the new value is written with
        // apply(), which saves without blocking the click.
        favorite = !favorite
        prefs.edit().putBoolean(cameraId, favorite).apply()
    }
}

/**
 * The primary colour tint marks dewarp as on; otherwise the icon uses the surrounding content
 * colour.
 */
@Composable
internal fun DewarpAction(isDewarp: Boolean, onClick: () -> Unit) = MenuItem(
    painterResource(R.drawable.ic_dewarp2),
    if (isDewarp) MaterialTheme.colorScheme.primary else LocalContentColor.current,
    onClick,
)

/** null: toggle. */
@Composable
internal fun FullscreenAction(fullscreen: Boolean, onChange: (Boolean?) -> Unit) =
    MenuItem(if (fullscreen) Iconz.FullscreenExit else Iconz.Fullscreen) { onChange(null) }

enum class InsetsType { StatusBars, NavigationBars }

/** The sides of the insets the content keeps clear of. */
data class InsetsSides(val top: Boolean = true, val bottom: Boolean = true)

/**
 * The sides lambda receives InsetsSides() with both flags true and returns the sides to keep, e.g.
 * { it.copy(top = false) } pads only the bottom.
 */
@Composable
internal fun ProvideInsets(type: InsetsType, sides: (InsetsSides) -> InsetsSides, content: @Composable () -> Unit) {
    val s = sides(InsetsSides())
    val insets = if (type == InsetsType.StatusBars) WindowInsets.statusBars else WindowInsets.navigationBars
    /**
     * Each kept side becomes a WindowInsetsSides value; unkept sides drop out as null.
     */
    val only = listOfNotNull(WindowInsetsSides.Top.takeIf { s.top }, WindowInsetsSides.Bottom.takeIf { s.bottom })
    /**
     * With both sides off the list is empty and no padding is applied; that check also keeps
     * reduce, which fails on an empty list, from running. Otherwise the sides are combined with +.
     */
    Box(if (only.isEmpty()) Modifier else Modifier.windowInsetsPadding(insets.only(only.reduce { a, b -> a + b }))) { content() }
}

/** A sheet's column: the toolbar (left out while the header is collapsed), then the content of the target state. */
@Composable
internal fun <T> ScreenContainer(
    visible: Boolean,
    collapseHeader: Boolean,
    targetState: T,
    toolbar: @Composable () -> Unit,
    content: @Composable ColumnScope.(T) -> Unit,
) {
    // When visible is false neither the toolbar nor the content is composed.
    if (visible) Column {
        // The toolbar animates in and out as collapseHeader changes, while the content stays in
        // place below it.
        AnimatedVisibility(!collapseHeader) { toolbar() }
        content(targetState)
    }
}

/** Search chooses the events again; the camera icon goes back to the video (SearchType.none). */
@Composable
internal fun EventsModeToolbar(targetState: CameraEventsScreenState, onCancel: () -> Unit, onActionSelect: (SearchType) -> Unit) =
    Toolbar(
        title = R.string.events,
        navigationIcon = { IconButton(onClick = onCancel) { Icon(Iconz.Close, contentDescription = null) } },
        actions = {
            MenuItem(Iconz.Search) { onActionSelect(SearchType.detectors) }
            MenuItem(Iconz.Videocam) { onActionSelect(SearchType.none) }
        },
    )

/**
 * A clicked event becomes an EventItemState built from its dateUtc, with durationSec set to 0.
 */
@Composable
internal fun EventsRv(eventsModel: CameraEventsModel, onClick: (EventItemState?) -> Unit) =
    CameraEventsList(Modifier.fillMaxWidth(), eventsModel) { onClick(EventItemState(unixTime = it.dateUtc, durationSec = 0)) }

/** The search types to choose from. */
@Composable
internal fun SearchParamRv(eventsModel: CameraEventsModel) {
    // Until the LiveData emits, an empty CameraEventsState() stands in, so the list starts from
    // its default availableTypes.
    val state by eventsModel.screenState.observeAsState(CameraEventsState())
    LazyColumn {
        // availableTypes is converted with toList() so it can be passed to items(); each row shows
        // the type's name and hands the type to onActionClick with an empty callback.
        items(state.availableTypes.toList()) { type ->
            Text(type.name, Modifier.fillMaxWidth().clickable { eventsModel.onActionClick(type) {} }.padding(Margin.m))
        }
    }
}

/**
 * Loads a vector drawable resource as an ImageVector inside composition.
 */
@Composable
internal fun imageVector(@DrawableRes id: Int) = ImageVector.vectorResource(id)

/**
 * The receiver is read as milliseconds since the epoch and formatted with both date and time in
 * the device's locale style.
 */
internal fun Long.formatForPip(context: Context): String =
    DateUtils.formatDateTime(context, this, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
