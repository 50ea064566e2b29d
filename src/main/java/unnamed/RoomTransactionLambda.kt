/*
 * Gets a transaction context from Room's createTransactionContext, based on the caller's
 * dispatcher. It runs block in that context and then resumes the waiting cancellable continuation
 * with block's value.
 */
package unnamed

import androidx.room.RoomDatabase
import androidx.room.RoomDatabaseKt
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

// Runs [block] in a transaction context of [database] and resumes [cancellable] with its result.
class RoomTransactionLambda(
    val database: RoomDatabase,
    val cancellable: CancellableContinuation<Any?>,
    val block: suspend CoroutineScope.() -> Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The !! throws a NullPointerException when the scope's context has no
        // ContinuationInterceptor.
        val transactionDispatcher = RoomDatabaseKt.createTransactionContext(
            database,
            coroutineScope.coroutineContext[ContinuationInterceptor]!!
        )
        val result = withContext(transactionDispatcher, block)
        // Only success is reported here. If block throws, resumeWith is skipped and the exception
        // leaves invoke.
        cancellable.resumeWith(Result.success(result))
    }
}
