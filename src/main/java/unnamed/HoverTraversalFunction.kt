/*
 * Acts as a traversal callback over PointerHoverIconModifierNode instances. When a visited node's
 * z is true, it clears found and cancels the traversal; otherwise the traversal continues and
 * found keeps its value.
 */
package unnamed

import androidx.compose.ui.input.pointer.PointerHoverIconModifierNode
import androidx.compose.ui.node.TraversableNode
import kotlin.jvm.internal.Ref

public class HoverTraversalFunction(
    val found: Ref.BooleanRef
) : Function1<Any?, Any?> {
    override fun invoke(node: Any?): Any? {
        val hoverNode = node as PointerHoverIconModifierNode
        return if (hoverNode.z) {
            found.element = false
            TraversableNode.Companion.TraverseDescendantsAction.CancelTraversal
        } else {
            TraversableNode.Companion.TraverseDescendantsAction.ContinueTraversal
        }
    }
}
