/*
 * Fills in accessibility semantics for one clickable element when invoked on a
 * SemanticsPropertyReceiver. Every mode sets the same content description and an onClick action
 * that wraps the same callback. The mode only chooses the number given to ClickAction, and mode 4
 * also sets a traversal index.
 */
package unnamed

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.traversalIndex
import kotlin.jvm.internal.Lambda

class ClickableSemanticsLambda(
    private val contentDescription: String,
    private val onClickAction: () -> Unit,
    private val mode: Int
) : Lambda<Unit>(1), Function1<SemanticsPropertyReceiver, Unit> {

    /**
     * Modes 0 to 2 pass their own number to ClickAction, while mode 3, mode 4 and any other value
     * pass 5, 6 and 7; for example, mode 3 builds ClickAction(onClickAction, 5).
     */
    override fun invoke(receiver: SemanticsPropertyReceiver): Unit = when (mode) {
        0 -> {
            receiver.contentDescription = contentDescription
            receiver.onClick(action = ClickAction(onClickAction, 0))
        }

        1 -> {
            receiver.contentDescription = contentDescription
            receiver.onClick(action = ClickAction(onClickAction, 1))
        }

        2 -> {
            receiver.contentDescription = contentDescription
            receiver.onClick(action = ClickAction(onClickAction, 2))
        }

        3 -> {
            receiver.contentDescription = contentDescription
            receiver.onClick(action = ClickAction(onClickAction, 5))
        }

        4 -> {
            // Lower traversal indexes are visited first and the default is 0, so index 1 places
            // this node after siblings left at the default.
            receiver.traversalIndex = 1f
            receiver.contentDescription = contentDescription
            receiver.onClick(action = ClickAction(onClickAction, 6))
        }

        else -> {
            receiver.contentDescription = contentDescription
            receiver.onClick(action = ClickAction(onClickAction, 7))
        }
    }
}
