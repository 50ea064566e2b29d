/*
 * Keeps alerts-screen composable content as singleton values, so callers reuse the same lambda
 * instances.
 */
package com.pelrafen.an4.ui.alerts

import androidx.compose.runtime.Composable
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.ArrowDropUp
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz

internal object AlertsViewLambdas {
    val filterIcon: @Composable () -> Unit = { Icon(iconz.FilterAlt, null) }
    /**
     * The RowScope receiver lets it fill row-shaped slots such as a button's content.
     */
    val applySettingsText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.apply_settings)) }
    /**
     * Shows a down arrow for true and an up arrow for false; the AnimatedContentScope receiver
     * fits it to AnimatedContent keyed on that Boolean.
     */
    val expandArrow: @Composable AnimatedContentScope.(Boolean) -> Unit = {
        if (it) Icon(iconz.ArrowDropDown, null)
        else Icon(iconz.ArrowDropUp, null)
    }
}
