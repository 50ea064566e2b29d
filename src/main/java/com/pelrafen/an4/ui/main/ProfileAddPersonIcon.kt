/*
 * A stored composable lambda that draws the add-person icon from the app's iconz set, for use in
 * any icon slot.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.pelrafen.an4.ui.utils.theme.iconz

/**
 * The description is null, so accessibility services treat this icon as decorative and skip it.
 */
internal val ProfileAddPersonIcon =
    @Composable
    {
        Icon(
            imageVector = iconz.PersonAdd,
            contentDescription = null
        )
    }
