/*
 * MainView builds the back stack once and publishes it in App.backstack, so MainModel and the
 * navigation handlers can change screens without holding a reference. The shell observes
 * MainModel's state for the loading overlay and reads the top of the stack to decide whether the
 * navigation shows. BottomNavigationView and SideNavigationView are the two forms of the bar; both
 * send clicks to onNavItemClick, which replaces the root.
 */
package com.pelrafen.an4.ui.main

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.platform.LocalContext
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.bumble.appyx.components.backstack.BackStack
import com.bumble.appyx.components.backstack.operation.newRoot
import com.bumble.appyx.components.backstack.operation.push
import com.bumble.appyx.navigation.integration.NodeHost
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.utils.NavTarget
import timber.log.Timber

/**
 * The shell: the back stack (App.backstack) shown by NavHostNode, from the login or, with an account, from the
 * profile; a start screen from an intent is pushed on it. The navigation bar (the side rail on a wide screen)
 * shows on its top-level screens; a spinner covers the screen while the account loads.
 */
@Composable
fun MainView(serverId: Long, cloudAccountId: Long, startScreen: NavTarget?, uri: Uri?) {
    // Remembered so recomposition keeps one stack; the first screen is chosen only on first
    // composition: the profile when either stored id is valid, otherwise the login.
    val backStack = remember {
        BackStack<NavTarget>(if (serverId.valid() || cloudAccountId.valid()) NavTarget.Profile() else NavTarget.Login())
            .also { App.backstack = it }
    }
    // The model is scoped to the activity, so the profile gets this same instance.
    val model = mainModel()
    val state by model.state.observeAsState(MainState())
    // Keyed on startScreen, so it pushes once per distinct value rather than on every
    // recomposition.
    LaunchedEffect(startScreen) { if (startScreen != null) backStack.push(startScreen) }
    LaunchedEffect(uri) { if (uri != null) Timber.i("intent uri $uri") }

    // The last element is the top of the stack; collectAsState recomposes the shell on every push
    // or pop.
    val current = backStack.elements.collectAsState().value.all.last()
    val navBarItems = listOf(NavTarget.Multicam(), NavTarget.Events(), NavTarget.Alerts(), NavTarget.Profile())
    // Compared by route, so the bar shows on the top-level screens however their targets were
    // created.
    val showBar = navBarItems.any { it.route == current.route }
    // Read from prefs on each recomposition, not from state, so the bar stays disabled while no
    // server is chosen, as on a cloud account before a domain is picked.
    val enabled = App.component.prefs().serverId.valid()
    // From 600 dp of width, the side rail replaces the bottom bar.
    val wide = LocalConfiguration.current.screenWidthDp >= 600
    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxSize()) {
                // Both bars stay inside AnimatedVisibility, but only one condition can be true, so
                // at most one bar shows.
                AnimatedVisibility(wide && showBar) { Row { NavigationViewVisibleContent(navBarItems, current, enabled).invoke(this@AnimatedVisibility) } }
                Column(Modifier.weight(1f)) {
                    // The weight gives the node host all the height left over after the bottom
                    // bar.
                    Box(Modifier.weight(1f)) { NodeHost { NavHostNode(backStack, it) } }
                    AnimatedVisibility(!wide && showBar) { Column { NavigationBarContent(navBarItems, current, enabled).invoke(this@AnimatedVisibility) } }
                }
            }
            // Drawn last inside the Box, so the spinner lies over the content while MainModel
            // loads.
            AnimatedVisibility(state.loading, content = MainViewLoadingContent.content)
        }
    }
}

/**
 * Each item shows the badge count BadgesCounter holds for its route; items without a count get no
 * badge.
 */
@Composable
fun BottomNavigationView(navBarItems: List<NavTarget>, currentTarget: NavTarget?, enabled: Boolean) {
    val counts by App.component.badgesCounter.counts.collectAsState()
    NavigationBar {
        navBarItems.forEach { target ->
            NavigationBarItem(
                selected = target.route == currentTarget?.route,
                onClick = { onNavItemClick(target) },
                enabled = enabled,
                icon = { BadgedBox(badge = { counts[target.route]?.let { Badge { Text("$it") } } }) { NavItemIconContent(target).invoke() } },
                label = { Text(stringResource(target.name)) },
            )
        }
    }
}

/**
 * The side form is a NavigationRail whose items SideNavigationViewContent draws, with the given
 * modifier applied to the rail.
 */
@Composable
fun SideNavigationView(modifier: Modifier, navBarItems: List<NavTarget>, enabled: Boolean, current: NavTarget?) =
    NavigationRail(modifier) { SideNavigationViewContent(navBarItems, current, enabled).invoke(this) }

/** The activity's MainModel: the shell's spinner and the profile share it. */
@Composable
internal fun mainModel(): MainModel = viewModel(
    LocalContext.current as ComponentActivity,
    factory = object : ViewModelProvider.Factory {
        // The cast is unchecked because the factory ignores modelClass and always returns the
        // injected MainModel; viewModel here only asks it for MainModel.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = App.component.mainModel() as T
    },
)

/** A navigation item opens its screen as the new root. */
fun onNavItemClick(target: NavTarget) {
    // The safe call skips the click while App.backstack is null.
    App.backstack?.newRoot(target)
}
