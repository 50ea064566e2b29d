/*
 * Shows server information for the id in a NavTarget.ServerInformation; the cast throws when a
 * target of another subtype is passed in.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.server.ServerInfoView
import com.pelrafen.an4.ui.utils.NavTarget

internal class ServerInfoNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        ServerInfoView((navTarget as NavTarget.ServerInformation).serverId)
    }
}
