/*
 * Wraps NavigationItemIcon for one nav target as a composable function object, usable wherever a
 * composable lambda is expected.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.navigation.NavigationItemIcon

internal class NavItemIconContent(private val item: NavTarget) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NavigationItemIcon(item = item)
    }
}
