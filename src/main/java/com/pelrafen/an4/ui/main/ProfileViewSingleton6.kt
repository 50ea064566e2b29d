package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import com.pelrafen.an4.ui.utils.NavTarget

/**
 * Always shows the selector; b decides whether this row is marked selected.
 */
internal val ProfileViewSingleton6 =
    @Composable
    { it: NavTarget, b: Boolean -> NavItemRow(it, selected = b) }
