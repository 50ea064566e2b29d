package com.pelrafen.an4.ui.login

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.rounded.ArrowBack
import com.pelrafen.an4.ui.utils.theme.iconz

/**
 * Back-arrow content for LoginBackButton, tinted to follow the theme's onBackground
 * colour.
 */
internal val LoginBackArrowIcon: @Composable () -> Unit = {
    Icon(
        imageVector = iconz.ArrowBack,
        null,
        tint = MaterialTheme.colorScheme.onBackground
    )
}
