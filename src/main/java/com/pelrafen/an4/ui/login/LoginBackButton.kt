/*
 * Back button for the login screens: a Size.L icon button showing LoginBackArrowIcon that pops the
 * app backstack when clicked.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.App
import com.pelrafen.utils.ui.theme.Size
import com.bumble.appyx.components.backstack.operation.pop

/**
 * When App.backstack is null, the ?. call makes the click do nothing.
 */
internal val LoginBackButton: @Composable () -> Unit = {
    IconButton(
        onClick = {
            App.backstack?.pop()
        },
        modifier = Modifier.size(Size.L),
        content = LoginBackArrowIcon
    )
}
