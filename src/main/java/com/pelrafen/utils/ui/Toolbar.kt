/*
 * Top app bar pieces. Toolbar fixes the bar at Toolbar.Height, shows a single-line title with an
 * optional subtitle, and can have a transparent container; an overload takes a string resource and
 * forwards. The MenuItem icon buttons fill the bar's action row. OverflowMenuIcon owns the
 * expanded flag of a drop-down menu and gives its content an OverflowMenuScope whose
 * hideOverflowMenu clears that flag. The scope's MenuItem rows show labelTextId when it is
 * non-zero and text otherwise, and action defaults to onClick. A row's click does not close the
 * menu by itself, so the action has to call hideOverflowMenu.
 */
package com.pelrafen.utils.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Holds Height, 56.dp, which Toolbar passes as TopAppBar's expandedHeight; other layouts can read
 * the same value.
 */
object Toolbar {
    val Height = 56.dp
}

/** The screens' top bar; a transparent one lets the video show through. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Toolbar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    transparent: Boolean = false,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) = TopAppBar(
    title = {
        Column {
            // The title is one line and ends with an ellipsis when it does not fit.
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null subtitle adds nothing, but an empty string still adds an empty line. The
            // subtitle is one line with default overflow, so it is cut rather than ellipsized.
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    },
    modifier = modifier,
    navigationIcon = navigationIcon,
    actions = actions,
    expandedHeight = Toolbar.Height,
    colors = if (transparent) TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    else TopAppBarDefaults.topAppBarColors(),
)

/**
 * Resolves the resource with stringResource during composition and forwards every other argument
 * unchanged.
 */
@Composable
fun Toolbar(
    @StringRes title: Int,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    transparent: Boolean = false,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) = Toolbar(stringResource(title), modifier, subtitle, transparent, navigationIcon, actions)

/** An action button of a toolbar. */
@Composable
fun MenuItem(icon: ImageVector, color: Color = LocalContentColor.current, description: String? = null, onClick: () -> Unit) =
    IconButton(onClick = onClick) { Icon(icon, contentDescription = description, tint = color) }

/**
 * The Painter variant has no description parameter, so its content description is always null.
 */
@Composable
fun MenuItem(painter: Painter, color: Color = LocalContentColor.current, onClick: () -> Unit) =
    IconButton(onClick = onClick) { Icon(painter, contentDescription = null, tint = color) }

/**
 * Given to the overflow menu's content, so that its rows can close the menu that holds them.
 */
interface OverflowMenuScope {
    fun hideOverflowMenu()
}

/** An icon button that opens a drop-down menu of [MenuItem]s; they close it through [OverflowMenuScope]. */
@Composable
fun OverflowMenuIcon(imageVectorIcon: ImageVector, content: @Composable OverflowMenuScope.() -> Unit) {
    // Plain remember, so the open or closed state is lost when the activity is recreated, and the
    // menu comes back closed.
    var expanded by remember { mutableStateOf(false) }
    // Created once per OverflowMenuIcon. Its method writes the delegated expanded state, so
    // calling it from any later recomposition still closes this menu.
    val scope = remember {
        object : OverflowMenuScope {
            override fun hideOverflowMenu() {
                expanded = false
            }
        }
    }
    Box {
        // A tap on the icon opens the menu.
        IconButton(onClick = { expanded = true }) { Icon(imageVectorIcon, contentDescription = null) }
        // A tap outside or back calls onDismissRequest and closes it. The content runs with the
        // remembered scope as receiver.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) { scope.content() }
    }
}

/** A row of the overflow menu: a label given as text or as [labelTextId], and an optional trailing text. */
@Composable
fun OverflowMenuScope.MenuItem(
    icon: ImageVector,
    text: String = "",
    @StringRes labelTextId: Int = 0,
    @StringRes trailingText: Int? = null,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    action: () -> Unit = onClick,
) = DropdownMenuItem(
    text = { Text(if (labelTextId != 0) stringResource(labelTextId) else text) },
    onClick = action,
    leadingIcon = { Icon(icon, contentDescription = null) },
    trailingIcon = trailingText?.let { { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) } },
    enabled = enabled,
)
