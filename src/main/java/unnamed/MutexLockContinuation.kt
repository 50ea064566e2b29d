/*
 * Runs the action while holding the mutex, with owner recorded as the lock owner. The lock is
 * released whether the action finishes or throws.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MutexLockContinuation(
    private val mutex: Mutex,
    private val owner: Any?,
    private val action: () -> Any?
) {

    suspend fun invokeSuspend(): Any? =
        mutex.withLock(owner, action)
}
