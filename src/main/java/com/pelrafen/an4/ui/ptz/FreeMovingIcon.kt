/*
 * Draws one icon tinted with the theme's onSurface colour: ControlCamera while freeMoving holds
 * true and Album otherwise. The content description is null, so accessibility services skip it,
 * and reading the state recomposes the icon when freeMoving changes.
 */
package com.pelrafen.an4.ui.ptz

import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.ControlCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelrafen.an4.ui.utils.theme.Iconz as iconz

internal class FreeMovingIcon(
    private val freeMoving: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (freeMoving.value) {
                iconz.ControlCamera
            } else {
                iconz.Album
            },
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
