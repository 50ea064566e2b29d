package unnamed

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Sends each element of [channel] for which [transform], given the element's index, returns true.
 */
suspend fun ProducerScope<Any?>.indexedFilterProducer(
    channel: ReceiveChannel<Any?>,
    transform: suspend (Int, Any?) -> Boolean,
) {
    val iterator = channel.iterator()
    var index = 0
    while (iterator.hasNext()) {
        val element = iterator.next()
        if (transform(index, element)) {
            send(element)
        }
        // The index counts every received element, not just the sent ones, so it matches the
        // channel position.
        index++
    }
}
