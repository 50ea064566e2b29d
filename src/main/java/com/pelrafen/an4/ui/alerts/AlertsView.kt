/*
 * Builds the alerts screen of the current server. One AlertsModel per server id supplies its state
 * through LiveData (appearance, crop flag, loading, filter values and whether they changed) and
 * the alert list. The screen writes the user's choices back into model properties and calls
 * refresh. Lifecycle start and stop are passed to the model while the view is composed. Clicking
 * an alert outside feed mode opens a detail dialog with the alerts of its group, and a bottom
 * sheet holds the interval and camera filters. StickyHeaderViewCollapsible is a separate header
 * row with an expand toggle.
 */
package com.pelrafen.an4.ui.alerts

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.detectors.EventsState
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventDetailDialog
import com.pelrafen.an4.ui.utils.ModalBottomSheetLayout
import com.pelrafen.an4.ui.utils.events.EventsAppearanceMenu
import com.pelrafen.an4.ui.utils.events.EventsFilterView
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.axxonnext.alerts.State
import com.pelrafen.utils.ui.ScalableItemsBox
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The opt-in is needed for rememberModalBottomSheetState, which is experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsView() {

    // prefs is the shared instance, remembered so it isn't fetched on each recomposition. serverId
    // below is still read from it on every composition, so a changed server yields a new key.
    val prefs = remember { App.component.prefs() }
    // Keying on serverId gives each server its own model instance, so switching servers does not
    // reuse alerts from the previous one.
    val model = viewModel(
        key = prefs.serverId.toString(),
        modelClass = AlertsModel::class.java,
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The factory ignores modelClass and always builds an AlertsModel. The cast holds
                // only because modelClass above is AlertsModel.
                return App.component.alertsModel() as T
            }
        }
    )

    // Until the LiveData emits, a default EventsState is shown.
    val state = model.state.observeAsState(EventsState()).value

    // This holds the alert whose detail dialog is open. Plain remember keeps it across
    // recompositions but not when the screen leaves composition or its activity is recreated.
    val detailEvent = remember {
        mutableStateOf<AlarmEvent?>(null)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is not restarted when the owner changes; it reads the latest owner through this
    // state.
    val currentOwner by rememberUpdatedState(lifecycleOwner)
    // Keyed on Unit, so init and refresh run once when the view enters composition, not on every
    // recomposition.
    DisposableEffect(Unit) {
        // Only start and stop reach the model; every other event lands in the empty branch.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    model.onLifecycleStart()
                }

                Lifecycle.Event.ON_STOP -> {
                    model.onLifecycleStop()
                }

                else -> {
                    /* do nothing*/
                }
            }
        }
        // Adding the observer to a lifecycle that is already started delivers ON_START at once, so
        // onLifecycleStart runs before init and refresh. It is removed from this same lifecycle.
        val lifecycle = currentOwner.lifecycle
        lifecycle.addObserver(observer)
        model.init()
        model.refresh()

        onDispose {
            // Removing the observer stops lifecycle calls into the model after the view leaves
            // composition.
            lifecycle.removeObserver(observer)
        }
    }

    // muteEvents keeps only alerts in the same group as the open one. The sortedBy calls are
    // stable, so the last one is the primary key. The list is ordered by state ordinal descending,
    // then timeOfReview, then priority, then dateUtc, all newest or highest first.
    val detailEventValue = detailEvent.value
    // alerts of the same group (active or finished) as the opened one
    val muteEvents = model.alerts
        .filter {
            // The open alert's state picks the group. For example, with a processing alert open,
            // alerts in reaction and processing are kept and closed or none ones are dropped. Any
            // other state of the open alert also leaves the list empty.
            when (detailEventValue?.alertState?.state) {
                // With no dialog open, every alert is filtered out and the list is empty.
                null -> false
                // Processing and reaction count as one active group.
                State.processing,
                State.reaction -> {
                    it.alertState.state == State.reaction
                            || it.alertState.state == State.processing
                }

                // None and closed count as one finished group.
                State.none,
                State.closed -> {
                    it.alertState.state == State.closed
                            || it.alertState.state == State.none
                }

                else -> false
            }

        }
        .sortedBy {
            -it.dateUtc
        }
        .sortedBy {
            -it.alertState.priority.ordinal
        }
        .sortedBy {
            -it.timeOfReview
        }
        .sortedBy {
            -it.alertState.state.ordinal
        }

    // The dialog gets the open alert (null hides it) and its sorted group. For example, two alerts
    // in the same state with timeOfReview 5 and 9 sort as -9 before -5, so the one with 9 comes
    // first whatever their priority or dateUtc; those keys only break ties.
    EventDetailDialog(
        detailEventValue,
        muteEvents
    ) {
        // Dismissing clears the selection, which hides the dialog.
        detailEvent.value = null
    }

    // This scope is tied to the composition and runs the sheet's suspending show and hide calls;
    // those are cancelled when the view leaves.
    val coroutineScope = rememberCoroutineScope()
    // Skipping the partial state means the sheet is only fully shown or hidden.
    val sheetState = rememberModalBottomSheetState(true)
    // The content takes the Scaffold's padding so the list clears the toolbar, and it reaches the
    // screen through ModalBottomSheetLayout below.
    val content = @Composable { paddingValues: PaddingValues ->
        ScalableItemsBox(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            getTileSizeDp = {
                prefs.eventsTileSizeDp
            },
            onTileSizeDpChange = {
                if (state.appearance == Appearance.TILE) {
                    // Only pinches in tile mode are saved, so zooming a list or feed keeps the
                    // stored tile size.
                    prefs.eventsTileSizeDp = it
                }
            },
            Size.lx,
        ) {
            // A single tile column is drawn as a feed instead.
            val eventAppearance = if (it == 1 && state.appearance == Appearance.TILE) {
                Appearance.FEED
            } else {
                state.appearance
            }
            // The click handler's Boolean says whether an action was handled here. Only
            // Action.Click counts; any other action returns false.
            AlertsListTabs(
                model.alerts,
                eventAppearance,
                it,
                state.cropImages,
                { action, event ->
                    when (action) {
                        is Action.Click -> {
                            // Feed items never open the dialog, but the click is still reported as
                            // handled.
                            if (eventAppearance != Appearance.FEED) {
                                Timber.i("show alert dialog")
                                // Setting the selection recomposes the screen, which opens
                                // EventDetailDialog above with this alert and its group.
                                detailEvent.value = event
                            }
                            true
                        }

                        else -> false
                    }
                },
                state.loading
            )
        }
    }
    // Filter edits here only set model.filterInterval and model.cameraId. The one refresh call in
    // this sheet sits on the Apply button, which shows only while state.hasChanges is true and
    // also hides the sheet.
    val sheetContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "${stringResource(id = R.string.filters)}",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(modifier = Modifier.size(Margin.s))

        EventsFilterView(
            modifier = Modifier
                .widthIn(max = Size.h3)
                .align(Alignment.CenterHorizontally),
            state = state,
            onIntervalChange = {
                model.filterInterval = it
            },
            onCamerasChange = {
                model.cameraId = it
            }
        )

        AnimatedVisibility(visible = state.hasChanges,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            content = {
                Button(
                    onClick = {
                        model.refresh()
                        coroutineScope.launch {
                            // Hiding the sheet suspends, so it runs in the composition scope after
                            // refresh starts.
                            sheetState.hide()
                        }
                    },
                    shape = MaterialTheme.shapes.medium,
                    content = AlertsViewLambdas.applySettingsText
                )
            })
    }

    // The subtitle is the string resource named by state.currentIntervalName. The appearance menu
    // writes model.appearance directly and hands the crop choice to setCropImages.
    Scaffold(
        topBar = {
            Toolbar(
                title = stringResource(R.string.alerts),
                subtitle = stringResource(id = state.currentIntervalName),
                actions = {
                    EventsAppearanceMenu(
                        appearanceValue = state.appearance,
                        cropValue = state.cropImages,
                        onAppearanceChange = {
                            model.appearance = it
                        },
                        onCropChange = {
                            model.setCropImages(it)
                        })
                })
        },
        floatingActionButton = {
            if (!sheetState.isVisible && state.isFilterAvailable) {
                // The button is hidden while the sheet is open or when filters are unavailable.
                FloatingActionButton(
                    onClick = {
                        coroutineScope.launch {
                            // show suspends until its animation ends, hence the coroutine; once
                            // isVisible turns true the button hides itself.
                            sheetState.show()
                        }
                    }
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_filter),
                        contentDescription = "Filter Button",
                    )
                }
            }
        }
    ) { paddingValues ->
        ModalBottomSheetLayout(sheetState = sheetState,
            sheetContent = sheetContent,
            content = {
                content(paddingValues)
            })
    }
}

/**
 * The header holds no state of its own: the caller owns checked and receives the new value through
 * onCheckedChange.
 */
@Composable
fun StickyHeaderViewCollapsible(
    modifier: Modifier = Modifier,
    name: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The caller's modifier comes last, so it applies inside the background and horizontal
    // padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.medium)
            .padding(horizontal = Margin.m)
            .then(modifier),
        horizontalArrangement = Arrangement.spacedBy(Margin.s),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the name take the remaining width and pushes the toggle to the end.
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        // A click passes the opposite of checked to onCheckedChange, and the arrow only turns once
        // the caller feeds that value back in.
        IconToggleButton(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.size(Size.s)
        ) {
            // The arrow crossfades between up and down when checked changes.
            AnimatedContent(
                targetState = checked,
                transitionSpec = fadeContentTransform
            ) { expanded ->
                Icon(
                    imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = null
                )
            }
        }
    }
}

/**
 * This is a single shared lambda, so the transition spec is not rebuilt on each recomposition.
 */
private val fadeContentTransform:
            AnimatedContentTransitionScope<Boolean>.() -> ContentTransform =
    {
        fadeIn() togetherWith fadeOut()
    }
