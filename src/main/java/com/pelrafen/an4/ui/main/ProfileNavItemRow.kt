package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import com.pelrafen.an4.ui.utils.NavTarget

/**
 * Always shows the selector; selected decides whether this row is marked selected.
 */
internal val ProfileNavItemRow =
    @Composable
    { target: NavTarget, selected: Boolean -> NavItemRow(target, selected = selected) }
