/*
 * Turns one TextFieldDecoratorModifierNode into several single-argument callbacks, chosen by the
 * actionId fixed at construction. Each callback casts its argument to the type it expects. Actions
 * 0 to 2 return a Boolean, and the rest return Unit.
 */
package unnamed

import androidx.compose.foundation.content.internal.dragAndDropRequestPermission
import androidx.compose.foundation.content.internal.getReceiveContentConfiguration
import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.input.internal.TextFieldDecoratorModifierNode
import androidx.compose.foundation.text.input.internal.fromWindowToDecoration
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange

public class TextFieldDecoratorFunction(
    val node: TextFieldDecoratorModifierNode,
    val actionId: Int
) : Function1<Any?, Any?> {
    override fun invoke(o: Any?): Any? {
        when (actionId) {
            0 -> {
                val arg = o as MutableList<Any?>
                // If a layout result exists, it is added to the caller's list and add's result is
                // returned; if there is none yet, the list is unchanged and false is returned.
                return node.textLayoutState.layoutResult?.let(arg::add) ?: false
            }
            1 -> {
                val text = o as AnnotatedString
                // When node.c() is false, the text is left as it is and false is returned, as it
                // is in action 2.
                if (!node.c()) return false
                node.textFieldState.replaceAll(text)
                return true
            }
            2 -> {
                val text = o as AnnotatedString
                if (!node.c()) return false
                node.textFieldState.replaceSelectedText(text, true)
                return true
            }
            3 -> {
                val dragAndDropEvent = o as DragAndDropEvent
                // Permission is requested only when the node has a receive-content configuration.
                getReceiveContentConfiguration(node)?.let {
                    node.dragAndDropRequestPermission(dragAndDropEvent)
                }
                return Unit
            }
            4 -> {
                val position = o as Offset
                // The window position is converted to decoration coordinates and then to a
                // character offset. The selection then collapses to a cursor at that offset, and
                // the cursor handle is dragged to the converted position.
                val offset = node.textLayoutState.fromWindowToDecoration(position)
                val j = node.textLayoutState.getOffsetForPosition(offset)
                node.textFieldState.selectCharsIn(TextRange(j))
                node.textFieldSelectionState.updateHandleDragging(Handle.Cursor, offset)
                return Unit
            }
            5 -> {
                val event = o as DragAndDropEvent
                node.emitDragExitEvent()
                // Only action 5 also clears any handle drag and notifies the configured listener,
                // if there is one; other unlisted actionIds only emit the exit event.
                node.textFieldSelectionState.clearHandleDragging()
                getReceiveContentConfiguration(node)?.receiveContentListener?.onDragExit()
                return Unit
            }
            else -> {
                val it = o as DragAndDropEvent
                node.emitDragExitEvent()
                return Unit
            }
        }
    }
}
