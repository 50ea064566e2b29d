/*
 * Draws the arrow-drop-down icon from iconz at a fixed size, held in one top-level lambda that any
 * slot taking a no-argument composable can use.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.theme.Size

/**
 * Pinned to Size.t so the dropdown arrow does not take the Icon's default size, staying in scale
 * with the adjacent text.
 */
internal val ProfileDropDownIcon =
    @Composable
    {
        // Size.t comes from the shared theme sizes, so changing it there resizes this arrow too.
        Icon(
            imageVector = iconz.ArrowDropDown,
            modifier = Modifier.size(Size.t),
            contentDescription = ""
        )
    }
