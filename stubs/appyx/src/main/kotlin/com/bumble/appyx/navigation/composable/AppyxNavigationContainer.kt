// Stand-in for Appyx 2 navigation (com.bumble.appyx 2.x is not served here): shows the top of a back stack.
package com.bumble.appyx.navigation.composable

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bumble.appyx.components.backstack.BackStack
import com.bumble.appyx.components.backstack.operation.pop
import com.bumble.appyx.navigation.modality.NodeContext
import com.bumble.appyx.navigation.node.Node

/** Shows the child node of the target on top of [backStack]; back pops while there is more than one. */
@Composable
fun <T : Any> Node<T>.AppyxNavigationContainer(backStack: BackStack<T>, modifier: Modifier = Modifier) {
    val targets = backStack.elements.collectAsState().value.all
    BackHandler(enabled = targets.size > 1) { backStack.pop() }
    val top = targets.last()
    key(targets.size, top) {
        val child = remember { buildChildNode(top, NodeContext()) }
        child.Content(modifier)
    }
}
