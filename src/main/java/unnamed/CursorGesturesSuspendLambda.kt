/*
 * Suspend function that runs the captured selection state's cursor handle gesture handling in the
 * given pointer input scope, returning when that call returns.
 */
package unnamed

import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.ui.input.pointer.PointerInputScope

class CursorGesturesSuspendLambda(
    val selectionState: TextFieldSelectionState
) : suspend (PointerInputScope) -> Unit {

    override suspend fun invoke(pointerScope: PointerInputScope) {
        selectionState.cursorHandleGestures(pointerScope)
    }
}
