/*
 * Wraps a ripple node's draw invalidation in a no-argument callback, so calling it requests a
 * redraw of that node without touching its layout.
 */
package unnamed

import androidx.compose.material.ripple.AndroidRippleNode
import androidx.compose.ui.node.invalidateDraw
import kotlin.jvm.internal.Lambda

class RippleInvalidateLambda(private val node: AndroidRippleNode) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke(): Unit = node.invalidateDraw()
}
