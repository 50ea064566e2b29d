/*
 * Draws a navigation target's icon, labelled for accessibility with the target's name string and
 * tinted with the ambient content color unless a color is passed.
 */
package com.pelrafen.an4.ui.utils.navigation

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.ui.utils.NavTarget

/** The icon of a navigation item; a target without one draws nothing. */
@Composable
fun NavigationItemIcon(modifier: Modifier = Modifier, item: NavTarget, color: Color = LocalContentColor.current) {
    // A target without an icon returns before Icon is called, so nothing is drawn.
    val icon = item.icon ?: return
    Icon(icon, contentDescription = stringResource(item.name), modifier = modifier, tint = color)
}
