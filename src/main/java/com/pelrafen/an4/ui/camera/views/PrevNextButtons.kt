/*
 * Draws two optional arrow menu items in a column that fills the height and centers them. Each
 * flag hides its item outright rather than disabling it, so with both flags false the column is
 * empty. The click lambda is the only output: the caller receives a signed step and decides which
 * camera that means.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.Iconz
import com.pelrafen.utils.ui.MenuItem

/** The previous (-1) and next (+1) camera of the list, one above the other at the middle of the height given, clear
 * of the toolbar and the timeline drawn over the top and the bottom. */
@Composable
fun PrevNextButtons(prevVisible: Boolean, nextVisible: Boolean, onClick: (Int) -> Unit) =
    Column(Modifier.fillMaxHeight(), verticalArrangement = Arrangement.Center) {
        if (prevVisible) MenuItem(Iconz.KeyboardArrowUp, description = stringResource(R.string.camera_previous)) { onClick(-1) }
        // The up item is emitted first, so when both show it sits above the down item.
        if (nextVisible) MenuItem(Iconz.KeyboardArrowDown, description = stringResource(R.string.camera_next)) { onClick(1) }
    }
