/*
 * Handles each ChannelResult a flow collector receives. A success stores the value in the shared
 * lastValueRef. A failure that carries a cause rethrows it. A failure without a cause emits the
 * stored value, if any, and then sets the ref to DONE.
 */
package unnamed

import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.DONE
import kotlinx.coroutines.flow.internal.NULL
import kotlin.jvm.internal.Ref

class ChannelResultCollector(
    val lastValueRef: Ref.ObjectRef<Any?>,
    val collector: FlowCollector<Any?>
) : suspend (ChannelResult<Any?>) -> Unit {

    override suspend fun invoke(value: ChannelResult<Any?>) {
        val failed = value.isFailure
        val ref = lastValueRef

        if (!failed) {
            ref.element = value.getOrNull()
        }

        // On failure rethrow the cause, otherwise emit the pending value and mark the flow done
        if (failed) {
            val cause = value.exceptionOrNull()
            if (cause != null) {
                throw cause
            }
            val last = ref.element
            if (last != null) {
                // NULL is the marker stored in place of a real null value, so it is turned back
                // into null before emitting.
                val normalizedValue = if (last === NULL) null else last
                collector.emit(normalizedValue)
            }
            ref.element = DONE
        }
    }
}
