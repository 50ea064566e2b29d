/*
 * Continuation that resumes a suspended BasicAuthProvider.refreshToken call: each invokeSuspend
 * saves the delivered value in result, flags stateLabel, then calls refreshToken again with itself
 * as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import io.ktor.client.plugins.auth.providers.BasicAuthProvider
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class BasicAuthRefreshContinuation(
    val provider: BasicAuthProvider,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {

    var result: Any? = null
    var stateLabel = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // OR with Int.MIN_VALUE sets only the sign bit, so the low bits of stateLabel are kept.
        stateLabel = stateLabel or Int.MIN_VALUE
        // Re-enters refreshToken with this continuation, flagged above as a resumption
        val refreshToken = BasicAuthProvider::refreshToken as (BasicAuthProvider, Any?, Continuation<Any?>) -> Any?
        return refreshToken(provider, null, this)
    }
}
