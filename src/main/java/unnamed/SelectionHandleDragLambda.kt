/*
 * Callback that ignores the offset it gets. It reads the current position of the start or end
 * handle, adjusts it, and stores it in startOffset. It then passes that position to
 * updateHandleDragging, resets lastOffset to zero and sets t to -1, so both refs start from a
 * known value.
 */
package unnamed

import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.selection.getAdjustedCoordinates
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class SelectionHandleDragLambda(
    val handle: Handle,
    val selectionState: TextFieldSelectionState,
    val startOffset: Ref.LongRef,
    val lastOffset: Ref.LongRef,
    val isStartHandle: Boolean
) : Lambda<Unit>(1), Function1<Offset, Unit> {

    override fun invoke(offset: Offset) {
        // isStartHandle picks which handle's position is read.
        val adjustedPosition = getAdjustedCoordinates(selectionState.getHandlePosition(isStartHandle))
        startOffset.element = adjustedPosition.packedValue
        selectionState.updateHandleDragging(handle, adjustedPosition)
        lastOffset.element = Offset.Zero.packedValue
        selectionState.t = -1
    }
}
