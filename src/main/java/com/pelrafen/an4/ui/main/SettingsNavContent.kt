/*
 * Opens settings at the start destination carried by a NavTarget.SettingsScreen; a target of any
 * other NavTarget subtype throws at the cast.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.settings.SettingsView
import com.pelrafen.an4.ui.utils.NavTarget

internal class SettingsNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        SettingsView((navTarget as NavTarget.SettingsScreen).startDestination)
    }
}
