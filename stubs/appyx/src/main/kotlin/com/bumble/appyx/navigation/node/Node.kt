// Stand-in for Appyx 2 navigation (com.bumble.appyx 2.x is not served here): nodes and the node() builder.
package com.bumble.appyx.navigation.node

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bumble.appyx.components.backstack.BackStack
import com.bumble.appyx.navigation.modality.NodeContext

/** A screen; a parent node builds a child node for each target of its [appyxComponent]. */
abstract class Node<T : Any>(
    val appyxComponent: BackStack<T>?,
    val nodeContext: NodeContext,
) {
    @Composable
    abstract fun Content(modifier: Modifier)

    open fun buildChildNode(navTarget: T, nodeContext: NodeContext): Node<*> =
        throw UnsupportedOperationException("${this::class.simpleName} has no children")
}

/** A leaf node that shows [content]. */
fun node(nodeContext: NodeContext, content: @Composable (Modifier) -> Unit): Node<Nothing> =
    object : Node<Nothing>(null, nodeContext) {
        @Composable
        override fun Content(modifier: Modifier) = content(modifier)
    }
