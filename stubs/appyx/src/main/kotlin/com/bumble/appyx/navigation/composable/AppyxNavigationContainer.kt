// Stand-in for Appyx 2 navigation (com.bumble.appyx 2.x is not served here): shows the top of a back stack.
package com.bumble.appyx.navigation.composable

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.bumble.appyx.components.backstack.BackStack
import com.bumble.appyx.components.backstack.operation.pop
import com.bumble.appyx.navigation.modality.NodeContext
import com.bumble.appyx.navigation.node.Node

/** Shows the child node of the target on top of [backStack] with its own view models; back pops while there is more than one. */
@Composable
fun <T : Any> Node<T>.AppyxNavigationContainer(backStack: BackStack<T>, modifier: Modifier = Modifier) {
    val targets = backStack.elements.collectAsState().value.all
    BackHandler(enabled = targets.size > 1) { backStack.pop() }
    val top = targets.last()
    key(targets.size, top) {
        val child = remember { buildChildNode(top, NodeContext()) }
        val owner = remember { ChildViewModels() }
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { child.Content(modifier) }
    }
}

/** A child node's own view models, cleared when it leaves. */
private class ChildViewModels : ViewModelStoreOwner, RememberObserver {
    override val viewModelStore = ViewModelStore()
    override fun onRemembered() = Unit
    override fun onForgotten() = viewModelStore.clear()
    override fun onAbandoned() = viewModelStore.clear()
}
