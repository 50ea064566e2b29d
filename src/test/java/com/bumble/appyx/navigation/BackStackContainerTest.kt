/*
 * A Robolectric test that drives an Appyx BackStack of strings through push, replace, pop, newRoot
 * and the system back button. After each step it checks which child screen is on display and how
 * many elements the stack holds. Root is a Node whose container draws children from the back
 * stack; each child only prints "screen" and its target. The shows helper waits for Compose to go
 * idle first, because the stack changes happen outside composition and take effect later.
 */
package com.bumble.appyx.navigation

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.bumble.appyx.components.backstack.BackStack
import com.bumble.appyx.components.backstack.operation.newRoot
import com.bumble.appyx.components.backstack.operation.pop
import com.bumble.appyx.components.backstack.operation.push
import com.bumble.appyx.components.backstack.operation.replace
import com.bumble.appyx.navigation.composable.AppyxNavigationContainer
import com.bumble.appyx.navigation.integration.NodeHost
import com.bumble.appyx.navigation.modality.NodeContext
import com.bumble.appyx.navigation.node.Node
import com.bumble.appyx.navigation.node.node
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackStackContainerTest {
    /**
     * An empty rule, because the test builds its own activity; the rule supplies only the node
     * finders and waitForIdle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The same backStack drives the Node's children and the container that draws them.
     */
    private class Root(private val backStack: BackStack<String>, context: NodeContext) :
        Node<String>(backStack, context) {
        @Composable
        override fun Content(modifier: Modifier) = AppyxNavigationContainer(backStack, modifier)

        override fun buildChildNode(navTarget: String, nodeContext: NodeContext) =
            node(nodeContext) { Text("screen $navTarget") }
    }

    /**
     * Waits for idle, checks that the target's text is present, then compares the count of all
     * elements in the stack's state.
     */
    private fun shows(target: String, size: Int, backStack: BackStack<String>) {
        compose.waitForIdle()
        compose.onNodeWithText("screen $target").assertExists()
        assertEquals(size, backStack.elements.value.all.size)
    }

    @Test
    fun operationsChangeTheShownScreen() {
        val backStack = BackStack("a")
        // setup() takes the activity through create, start and resume, so setContent can attach to
        // a live window.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { NodeHost { Root(backStack, it) } }
        shows("a", 1, backStack)
        backStack.push("b")
        shows("b", 2, backStack)
        compose.onNodeWithText("screen a").assertDoesNotExist()
        // replace swaps only the top element: a, b becomes a, c, so the size stays 2.
        backStack.replace("c")
        shows("c", 2, backStack)
        backStack.pop()
        shows("a", 1, backStack)
        // With only the root left, pop changes nothing: a stays shown and the size stays 1.
        backStack.pop()
        shows("a", 1, backStack)
        backStack.push("b")
        shows("b", 2, backStack)
        // The system back button pops b through the back handling that NodeHost sets up.
        activity.onBackPressedDispatcher.onBackPressed()
        shows("a", 1, backStack)
        backStack.push("b")
        // newRoot drops both a and b and leaves d as the only element.
        backStack.newRoot("d")
        shows("d", 1, backStack)
    }
}
