/*
 * Compose controls: a regulator with a minus and a plus button around custom content, with
 * overloads that rename and reorder its parameters; an icon toggle; a segmented selector that
 * works by tap or swipe; page dots; and a wrapper that pulses its content when a counter grows.
 * Apart from the selector's drag total and the pulse animation, they hold no state, so callers
 * keep the selection and the values.
 */
package com.pelrafen.utils.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import com.pelrafen.utils.ui.theme.Margin
import kotlin.math.sign

/**
 * "− content +": the left button reports -1 and the right one +1 to [onClick]. [enable] switches both,
 * [enable1] and [enable2] each side.
 */
@Composable
fun ButtonsRegulator(
    icon1: ImageVector,
    icon2: ImageVector,
    modifier: Modifier = Modifier,
    enable: Boolean = true,
    enable1: Boolean = true,
    enable2: Boolean = true,
    onClick: (Int) -> Unit = {},
    content: @Composable () -> Unit,
) = Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    // Each button is enabled only when both the shared enable and its own flag are true.
    IconButton(onClick = { onClick(-1) }, enabled = enable && enable1) { Icon(icon1, contentDescription = null) }
    content()
    IconButton(onClick = { onClick(1) }, enabled = enable && enable2) { Icon(icon2, contentDescription = null) }
}

/**
 * Short form: both buttons are enabled, and clicks do nothing because onClick keeps its empty
 * default.
 */
@Composable
fun ButtonsRegulator(icon: ImageVector, iconPlus: ImageVector, content: @Composable () -> Unit) =
    ButtonsRegulator(icon1 = icon, icon2 = iconPlus, content = content)

/**
 * Passes its arguments by position: enableNegative becomes enable, which switches both buttons;
 * getValueNegative becomes enable1, getValuePositive enable2, and onValueChanged onClick.
 */
@Composable
fun ButtonsRegulator(
    modifier: Modifier,
    labelNegative: ImageVector,
    labelPositive: ImageVector,
    onValueChanged: (Int) -> Unit,
    enableNegative: Boolean,
    getValueNegative: Boolean = true,
    getValuePositive: Boolean = true,
    content: @Composable () -> Unit,
) = ButtonsRegulator(labelNegative, labelPositive, modifier, enableNegative, getValueNegative, getValuePositive, onValueChanged, content)

/** The timeline's form: [fixedPointText] centred between the buttons. */
@Composable
fun ButtonsRegulator(
    modifier: Modifier,
    rewind: ImageVector,
    accelerate: ImageVector,
    onClick: (Int) -> Unit,
    enabled: Boolean,
    canRewind: Boolean = true,
    canAccelerate: Boolean = true,
    fixedPointText: @Composable BoxScope.() -> Unit,
) = ButtonsRegulator(rewind, accelerate, modifier, enabled, canRewind, canAccelerate, onClick) {
    // The Box gives fixedPointText a BoxScope and centres it between the buttons.
    Box(contentAlignment = Alignment.Center) { fixedPointText() }
}

/** Shows [icon1] while [currentState] is true, else [icon2]; a click asks for the other state. */
@Composable
fun TwoStateIconSwitcher(
    currentState: Boolean,
    icon1: ImageVector,
    icon2: ImageVector,
    enable: Boolean = true,
    onStateChange: (Boolean) -> Unit,
) = IconToggleButton(checked = currentState, onCheckedChange = onStateChange, enabled = enable) {
    // checked follows currentState, and a click passes the negated value. The icon changes only
    // after the caller stores that value and recomposes.
    Icon(if (currentState) icon1 else icon2, contentDescription = null)
}

/** A segmented choice of [elements]: a tap picks one, a horizontal swipe steps to the neighbour. */
@Composable
fun <T> SwipeToggleView(
    modifier: Modifier = Modifier,
    selected: T,
    elements: List<T>,
    onItemSelect: (T) -> Unit,
    content: @Composable (T) -> Unit,
) {
    // indexOf gives -1 when selected is missing and the first match when elements holds
    // duplicates.
    val index = elements.indexOf(selected)
    Row(
        modifier
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .pointerInput(elements, index) {
                // The summed drag of the current gesture, reset at each start so earlier swipes do
                // not carry over.
                var drag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onDragEnd = { elements.getOrNull(index + drag.sign.toInt())?.let(onItemSelect) },
                ) { _, delta -> drag += delta }
            }
    ) {
        // Equal weights split the width evenly. The highlight uses ==, so duplicate elements are
        // all highlighted.
        elements.forEach { element ->
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(MaterialTheme.shapes.medium)
                    .background(if (element == selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                    .clickable { onItemSelect(element) },
                contentAlignment = Alignment.Center,
            ) { content(element) }
        }
    }
}

/** One dot per page; the current page's dot is filled. */
@Composable
fun PagerIndicator2(modifier: Modifier = Modifier, pagerState: PagerState) =
    Row(modifier, Arrangement.spacedBy(Margin.XS)) {
        // One dot per page: the current page's dot at full alpha, the others at 0.3.
        repeat(pagerState.pageCount) {
            val color = MaterialTheme.colorScheme.primary.copy(alpha = if (it == pagerState.currentPage) 1f else 0.3f)
            Box(Modifier.size(Margin.S).clip(CircleShape).background(color))
        }
    }

/** Scales [content] up to [scale] and back each time [key] grows. */
@Composable
fun PulseOnGrow(key: Int, scale: Float, content: @Composable () -> Unit) {
    // Remembered across recompositions; starts at normal size.
    val pulse = remember { Animatable(1f) }
    // Holds the last key seen, so the effect can tell growth from a drop.
    var last by remember { mutableIntStateOf(key) }
    // A key change cancels the running effect and starts a new one, which animates on from the
    // current scale.
    LaunchedEffect(key) {
        // Only an increase pulses: 3 to 4 pulses, while 4 to 2 only records 2.
        if (key > last) {
            pulse.animateTo(scale)
            pulse.animateTo(1f)
        }
        // Runs after the animation. If a newer key cancels the effect first, last keeps the older
        // value: after 3→4 is cut off by 5, 5 is compared with 3.
        last = key
    }
    // graphicsLayer scales only when drawing, so the layout size stays the same and neighbouring
    // content does not move.
    Box(Modifier.graphicsLayer { scaleX = pulse.value; scaleY = pulse.value }) { content() }
}
