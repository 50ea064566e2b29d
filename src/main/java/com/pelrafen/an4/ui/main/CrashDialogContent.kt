/*
 * Stores two composable lambdas as fields: a localized copy label run inside a RowScope, and an
 * arrow-up icon sized from the theme scale.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.rounded.ArrowDropUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.theme.Size

object CrashDialogContent {

    /**
     * The RowScope receiver lets this lambda be passed straight into row-content slots.
     */
    internal val copyLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.action_copy))
    }

    /**
     * The icon has no content description, so accessibility services treat it as decorative.
     */
    internal val expandArrow: @Composable () -> Unit = {
        Icon(
            imageVector = iconz.ArrowDropUp,
            contentDescription = null,
            modifier = Modifier.size(Size.s)
        )
    }
}
