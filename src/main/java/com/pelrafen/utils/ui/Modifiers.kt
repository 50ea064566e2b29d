/*
 * Drawing helpers. One private scrollbar modifier draws a grey bar after the content. Three public
 * adapters feed it the start and length of the visible part, each as a fraction of the whole,
 * worked out from a ScrollState, a LazyListState or a LazyGridState. There are also named palette
 * colours and a hairline circular border.
 */
package com.pelrafen.utils.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Colours of the Material palette that the screens name. */
object MaterialColors {
    val green_700 = Color(0xFF388E3C)
    val green_A400 = Color(0xFF00E676)
    val Green_A700 = Color(0xFF00C853)
    val grey_900 = Color(0xFF212121)
    val light_blue_600 = Color(0xFF039BE5)
    val Red_A700 = Color(0xFFD50000)
}

/** Draws a thin bar at the right edge; [part] gives the start and the length of the visible part as fractions. */
private fun Modifier.scrollbar(part: ContentDrawScope.() -> Pair<Float, Float>) = drawWithContent {
    drawContent()
    val (start, length) = part()
    // A length of 0.999 or more means nearly everything is visible, so no bar is drawn. NaN, for
    // example 0/0 from an empty lazy list, also fails the range test and draws nothing.
    if (length in 0f..0.999f) {
        val width = 4.dp.toPx()
        // The bar is 4.dp wide at the right edge; its top is start × height and its length is
        // length × height.
        drawRect(Color.Gray.copy(alpha = 0.5f), Offset(size.width - width, start * size.height), Size(width, length * size.height))
    }
}

fun Modifier.verticalScrollbar(state: ScrollState) = scrollbar {
    // The scrollable height is the viewport plus maxValue. Example: viewport 1000px, maxValue
    // 3000, value 1500 gives start 0.375 and length 0.25.
    val total = size.height + state.maxValue
    state.value / total to size.height / total
}

fun Modifier.verticalScrollbar(state: LazyListState) = scrollbar {
    // Item counts stand in for heights. Example: 100 items, first visible 20 and 10 visible give
    // 0.2 and 0.1.
    val total = state.layoutInfo.totalItemsCount.toFloat()
    state.firstVisibleItemIndex / total to state.layoutInfo.visibleItemsInfo.size / total
}

/** A grid is measured in rows of [columns] items. */
fun Modifier.verticalScrollbar(state: LazyGridState, columns: Int) = scrollbar {
    // Rows are rounded up: 10 items in 3 columns gives (12)/3f = 4 rows. The first visible index
    // is divided by columns in Int, so index 5 is row 1, giving 0.25; 4 visible items make 2 rows,
    // giving 0.5.
    val rows = (state.layoutInfo.totalItemsCount + columns - 1) / columns.toFloat()
    val visibleRows = (state.layoutInfo.visibleItemsInfo.size + columns - 1) / columns
    state.firstVisibleItemIndex / columns / rows to visibleRows / rows
}

/** The rim of a round timeline button. */
fun Modifier.timelineButtonBackground() = border(Dp.Hairline, Color.Gray.copy(alpha = 0.4f), CircleShape)
