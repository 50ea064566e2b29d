/*
 * Registers a panorama change listener that feeds the producer channel, then suspends until the
 * channel closes, at which point PanoramaCloseAction is given the panorama.
 */
package unnamed

import com.google.android.gms.maps.StreetViewPanorama
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class StreetViewChangeFlow(private val panorama: StreetViewPanorama) : suspend (ProducerScope<Any?>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<Any?>) {
        // Forward panorama changes into the channel until it is closed
        panorama.setOnStreetViewPanoramaChangeListener(ChannelCallback(scope, 15))
        scope.awaitClose(PanoramaCloseAction(panorama))
    }
}
