// Stand-in for Appyx 2 navigation (com.bumble.appyx 2.x is not served here): hosts the root node in a composition.
package com.bumble.appyx.navigation.integration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bumble.appyx.navigation.modality.NodeContext
import com.bumble.appyx.navigation.node.Node

/** Creates the root node once with [factory] and shows it. */
@Composable
fun NodeHost(modifier: Modifier = Modifier, factory: (NodeContext) -> Node<*>) {
    val root = remember { factory(NodeContext()) }
    root.Content(modifier)
}
