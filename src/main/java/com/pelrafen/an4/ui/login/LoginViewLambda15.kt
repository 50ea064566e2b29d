package com.pelrafen.an4.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R

/**
 * Same content as LoginViewLambda10, since both show R.string.cancel.
 */
internal val LoginViewLambda15: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.cancel))
}
