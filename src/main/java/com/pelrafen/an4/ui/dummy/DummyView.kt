/*
 * Two placeholder screens of the same shape: a toolbar with a back icon over a full-size box
 * holding an EmptyView with an icon and a message. DummyView takes the app name as its title.
 * DeniedAccess takes the target's name and adds a go-back button.
 */
package com.pelrafen.an4.ui.dummy

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.rounded.Construction
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.bumble.appyx.components.backstack.operation.pop
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.BackIcon
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.EmptyView
import com.pelrafen.utils.ui.Toolbar

/** The screen of a target that has none yet. */
@Composable
fun DummyView() = Column(Modifier.fillMaxSize()) {
    Toolbar(stringResource(R.string.app_name), navigationIcon = { BackIcon() })
    Box(Modifier.fillMaxSize()) { EmptyView(iconz.Construction, text = stringResource(R.string.screen_not_available), scope = this) }
}

/** The screen of a target the user has no access to. */
@Composable
fun DeniedAccess(navTarget: NavTarget) = Column(Modifier.fillMaxSize()) {
    // Resolved once, then used both as the toolbar title and as the argument of the access_denied
    // message.
    val name = stringResource(navTarget.name)
    Toolbar(name, navigationIcon = { BackIcon() })
    Box(Modifier.fillMaxSize()) {
        EmptyView(iconz.Lock, text = stringResource(R.string.access_denied, name), scope = this) {
            // Pops the navigation back stack; while App.backstack is null the tap does nothing.
            TextButton(onClick = { App.backstack?.pop() }) { Text(stringResource(R.string.go_back)) }
        }
    }
}
