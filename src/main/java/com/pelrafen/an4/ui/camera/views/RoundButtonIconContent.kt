/*
 * Button content that emits a tinted icon first and then the caller's own content, in that order,
 * inside whatever layout the caller provides.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelrafen.utils.ui.theme.Size

class RoundButtonIconContent(
    private val imageVector: ImageVector,
    private val colorIcon: Color,
    private val content: @Composable () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // wrapContentSize comes before size, so the icon keeps Size.t and is centered when the
        // parent forces a larger area.
        val intrinsicSizeModifier = Modifier
            .wrapContentSize()
            .size(Size.t)
        // With a null content description, accessibility services treat the icon as decorative.
        Icon(
            imageVector = imageVector,
            contentDescription = null,
            modifier = intrinsicSizeModifier,
            tint = colorIcon
        )
        content()
    }
}
