/*
 * Draws one alarm event in the style the caller picks. FEED hands everything to EventDetailView.
 * The other styles take a per-item model from the app component, initialise it with the event and
 * draw the EventItemState it publishes. Taps become Actions that onAction receives together with
 * the event. Callers must pass item or a non-null event, because item defaults to event!!.
 */
package com.pelrafen.an4.ui.event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.axxonnext.alerts.State
import com.pelrafen.utils.ui.theme.Margin
import kotlinx.coroutines.launch

/**
 * One event of a list, drawn as [style]: a row with the picture (LIST), a card (TILE), a line of text
 * (TABLE) or the whole details (FEED). The callers name the event item or event, the appearance
 * style or appearance, and the striping isEven, grayBackground or spoilerShowDefault; [lazyListState]
 * is scrolled to the top when a review starts in a feed (the reviewed alert sorts first).
 */
@Composable
fun EventItemView(
    event: AlarmEvent? = null,
    item: AlarmEvent = event!!,
    appearance: Appearance = Appearance.LIST,
    style: Appearance = appearance,
    selected: Boolean = false,
    grayBackground: Boolean = false,
    isEven: Boolean = grayBackground,
    spoilerShowDefault: Boolean = isEven,
    underCamera: Boolean = false,
    cropImage: Boolean = false,
    lazyListState: LazyListState? = null,
    onAction: (Action, AlarmEvent) -> Boolean,
) {
    // FEED returns before a model is created, so feed items never get an EventItemModel and their
    // content comes from EventDetailView alone.
    if (style == Appearance.FEED) {
        // The scroll runs in this item's composition scope, so it is cancelled if the item leaves
        // composition; with no lazyListState nothing scrolls.
        val scope = rememberCoroutineScope()
        EventDetailView(
            event = item,
            underCamera = underCamera,
            function = { onAction(it, item) },
            onReviewStart = { lazyListState?.let { scope.launch { it.animateScrollToItem(0) } } },
        )
        return
    }
    // One model per item, kept across recompositions and released with uninit by the
    // DisposableEffect below when the item leaves composition.
    val model = remember { App.component.eventItemModel() }
    // A default EventItemState is drawn until the model publishes its first state.
    val state = model.state.observeAsState(EventItemState()).value
    LaunchedEffect(cropImage) { model.cropImage = cropImage }
    // Runs again only when one of these keys changes, for example a new alertState for the same
    // event; a change to underCamera alone does not re-initialise the model.
    LaunchedEffect(item.entityId, item.dateUtc, item.alertState, style) { model.init(item, style, underCamera) }
    DisposableEffect(model) { onDispose { model.uninit() } }
    val onItemAction = { action: Action -> onAction(action, item) }
    // Selection adds only a primary-colour border of width Margin.T in the small shape; the rest
    // of the look stays the same.
    val modifier = Modifier.fillMaxWidth()
        .then(if (selected) Modifier.border(Margin.T, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small) else Modifier)
    when (style) {
        Appearance.TILE -> Column(
            modifier.clip(MaterialTheme.shapes.small).background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable { onItemAction(Action.Click(state)) },
            Arrangement.spacedBy(Margin.T),
        ) {
            // The picture area keeps a 16:9 ratio across the full card width, whether or not the
            // picture has loaded.
            ImageViewWithLoading(Modifier.fillMaxWidth().aspectRatio(16f / 9f), state.image, state.loadingSnapshot, state.watermarkText)
            Column(Modifier.padding(Margin.S)) {
                EventTime(state.time, MaterialTheme.typography.bodyMedium)
                EventSource(state.source, MaterialTheme.typography.bodySmall)
                EventEventType(state.type)
                if (state.alertState.state != State.none) AlertSeverityView(alertData = state.alertState)
            }
        }
        // Rows alternate their background through spoilerShowDefault. It defaults to isEven, which
        // defaults to grayBackground, so any of the three names sets the stripe.
        Appearance.TABLE -> Row(
            modifier.background(if (spoilerShowDefault) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface)
                .clickable { onItemAction(Action.Click(state)) }.padding(Margin.S),
            Arrangement.spacedBy(Margin.M),
        ) {
            EventTime(state.time, MaterialTheme.typography.bodyMedium)
            EventSource(state.source, MaterialTheme.typography.bodyMedium)
            EventEventType(state.type)
            EventDetectorName(state.detector)
        }
        else -> Column(modifier) { EventRowContent(onItemAction, state)() }
    }
}
