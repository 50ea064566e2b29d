/*
 * Launches a coroutine in scope when the controller is built, handing it the callback, the
 * function and this controller. cancel closes the event channel and then cancels that coroutine's
 * job.
 */
package unnamed

import androidx.activity.OnBackPressedCallback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class BackCallbackController(
    scope: CoroutineScope,
    var isEnabled: Boolean,
    function: Function2<Any?, Any?, Any?>,
    callback: OnBackPressedCallback,
) {
    /**
     * Declared before job, so it already exists if the coroutine started by the next field uses
     * it. When the buffer is full, senders suspend rather than drop events.
     */
    val eventChannel = Channel<Unit>(Channel.BUFFERED, BufferOverflow.SUSPEND)
    val job: Job = scope.launch(
        block = BackCallbackCoroutine(
            callback,
            function,
            (this@BackCallbackController),
            null
        )
    )

    fun cancel() {
        eventChannel.cancel(CancellationException("onBack cancelled"))
        job.cancel()
    }
}
