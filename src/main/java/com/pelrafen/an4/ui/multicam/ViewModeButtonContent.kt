package com.pelrafen.an4.ui.multicam

import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Map
import androidx.compose.runtime.Composable
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz

// Content of the view mode button: offers the mode that is not currently shown
internal val viewModeButtonContent: @Composable (ViewMode) -> Unit = { viewMode: ViewMode ->
    when (viewMode) {
        // The when covers every ViewMode, so adding a mode will not compile until it has a button.
        ViewMode.TILES -> ButtonViewModeContent(iconz.Map, R.string.map)
        ViewMode.GEOMAP -> ButtonViewModeContent(iconz.GridView, R.string.list)
    }
}
