/*
 * Holds the resume state for the suspend function HttpCacheLegacyKt.interceptReceiveLegacy. When
 * resumed, it stores the incoming result, flags state and calls that function again with itself as
 * the continuation, so the suspended call picks up where it stopped.
 */
package unnamed

import io.ktor.client.plugins.cache.HttpCacheLegacyKt
import io.ktor.util.pipeline.PipelineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation of a suspended call to HttpCacheLegacyKt.interceptReceiveLegacy.
class InterceptReceiveContinuation(continuation: Continuation<Any?>) : ContinuationImpl(continuation) {
    var state: Int? = null
    var result: Any? = null
    var pipeline: PipelineContext<*, *>? = null
    /**
     * A null state counts as 0, so the first resume sets it to Int.MIN_VALUE, and a label of 1
     * becomes 1 or Int.MIN_VALUE with its low bits kept.
     */
    override fun invokeSuspend(result: kotlin.Result<Any?>): Any? {
        (this@InterceptReceiveContinuation).result = result
        (this@InterceptReceiveContinuation).state =
            ((this@InterceptReceiveContinuation).state ?: 0) or Int.MIN_VALUE
        return HttpCacheLegacyKt.interceptReceiveLegacy(null, null, null,null, (this@InterceptReceiveContinuation))
    }
}
