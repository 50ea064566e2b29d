/*
 * Holds the resume state for collector.onSubscription. When resumed, it stores the result, flags
 * stateLabel and calls onSubscription again with itself, so the suspended call picks up where it
 * stopped.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.flow.SubscribedFlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector

// Continuation of a suspended call to SubscribedFlowCollector.onSubscription.
class SubscriptionContinuation(
    val collector: SubscribedFlowCollector<*>,
    continuation: Continuation<Any?>,
) : ContinuationImpl(continuation) {
    var stateLabel: Int? = null
    var value: Any? = null
    var flowCollector: SubscribedFlowCollector<*>? = null
    var safeCollector: SafeCollector<*>? = null
    /**
     * A null stateLabel counts as 0, so the first resume sets it to Int.MIN_VALUE, and an existing
     * label such as 2 becomes 2 or Int.MIN_VALUE with its low bits kept.
     */
    override fun invokeSuspend(result: kotlin.Result<Any?>): Any? {
        (this@SubscriptionContinuation).value = result
        (this@SubscriptionContinuation).stateLabel =
            ((this@SubscriptionContinuation).stateLabel ?: 0) or Int.MIN_VALUE
        return (collector).onSubscription((this@SubscriptionContinuation))
    }
}
