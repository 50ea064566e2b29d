/*
 * Presents delegate in reverse order without copying it. Every read goes through the delegate, and
 * size is taken from it on each call, so later changes to the delegate show through.
 */
package unnamed

import kotlin.collections.AbstractList
import kotlin.collections.`ReversedListReadOnly$listIterator$1`

// Read-only reversed view of [delegate].
class ReversedList<T>(private val delegate: List<T>) : AbstractList<T>() {
    override fun get(index: Int): T {
        // The view index is mapped by reverseElementIndex before the delegate is read.
        return delegate[ReversedListKt.reverseElementIndex((this@ReversedList), index)]
    }

    override val size: Int get() = delegate.size
    override fun iterator(): Iterator<T> {
        // Starts at index 0 of this reversed view, the same as listIterator().
        return `ReversedListReadOnly$listIterator$1`((this@ReversedList), 0)
    }

    override fun listIterator(): ListIterator<T> {
        return `ReversedListReadOnly$listIterator$1`((this@ReversedList), 0)
    }

    override fun listIterator(index: Int): ListIterator<T> {
        return `ReversedListReadOnly$listIterator$1`((this@ReversedList), index)
    }
}
