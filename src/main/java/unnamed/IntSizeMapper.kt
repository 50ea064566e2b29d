/*
 * Serves as an IntSize-to-IntSize function whose only variable part is the caller's height rule.
 */
package unnamed

import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.IntSizeKt

// Keeps the width and maps the height through [heightMapper].
class IntSizeMapper(private val heightMapper: (Int) -> Number) : Function1<IntSize, IntSize> {
    override fun invoke(p1: IntSize): IntSize {
        val width = p1.width
        val originalHeight = p1.height
        // toInt truncates toward zero, so a mapper returning 12.7 gives a height of 12.
        val height = heightMapper(originalHeight).toInt()
        val newWidth = width
        val newHeight = height
        val size = IntSizeKt.IntSize(newWidth, newHeight)
        return size
    }
}
