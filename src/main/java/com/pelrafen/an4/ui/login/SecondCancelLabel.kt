package com.pelrafen.an4.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R

/**
 * Same content as CancelLabel, since both show R.string.cancel.
 */
internal val SecondCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.cancel))
}
