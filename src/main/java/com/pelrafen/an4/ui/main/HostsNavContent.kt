/*
 * Shows host information for the server id held by a NavTarget.HostsInformation; a target of any
 * other type throws at the cast.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.server.HostsView
import com.pelrafen.an4.ui.utils.NavTarget

internal class HostsNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        HostsView((navTarget as NavTarget.HostsInformation).serverId)
    }
}
