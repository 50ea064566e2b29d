/*
 * Composable row-scoped label that shows the localized edit string with its first character
 * uppercased.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R

internal val ProfileEditLabel: @Composable RowScope.() -> Unit =
    {
        Text(
            stringResource(R.string.edit)
                .replaceFirstChar { it.uppercase() }
        )
    }
