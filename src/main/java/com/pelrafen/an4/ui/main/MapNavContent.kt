/*
 * Shows the map for a server and camera; serverId is read from the base NavTarget, while cameraId
 * needs the NavTarget.Map cast.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.maps.MapView
import com.pelrafen.an4.ui.utils.NavTarget

internal class MapNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        MapView(
            navTarget.serverId,
            (navTarget as NavTarget.Map).cameraId
        )
    }
}
