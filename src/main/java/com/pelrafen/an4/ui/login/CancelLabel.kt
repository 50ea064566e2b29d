/*
 * Row content that shows only the R.string.cancel text; SecondCancelLabel renders the same string
 * identically.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R

internal val CancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.cancel))
}
