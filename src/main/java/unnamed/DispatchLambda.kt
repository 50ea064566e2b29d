/*
 * Wraps one captured target and a fixed integer kind into a single-argument function, so many
 * small callbacks can share one class. Each call to invoke switches on kind, casts target and the
 * argument to the types that branch expects, and then either returns a computed value or acts on
 * target and returns Unit. Because kind is a val, an instance always runs the same branch. A kind
 * paired with the wrong target or argument type fails with ClassCastException at the first cast.
 */
package unnamed

import androidx.collection.MutableObjectIntMap
import androidx.compose.animation.SharedElement
import androidx.compose.material.DismissState
import androidx.compose.material.SwipeableState
import androidx.compose.runtime.SnapshotMutableDoubleStateImpl
import androidx.compose.runtime.SnapshotMutableFloatStateImpl
import androidx.compose.runtime.SnapshotMutableIntStateImpl
import androidx.compose.runtime.SnapshotMutableLongStateImpl
import androidx.compose.runtime.SnapshotMutableStateImpl
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.draw.ShadowGraphicsLayerElement
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.datastore.core.SingleProcessDataStore
import com.bumble.appyx.components.spotlight.ui.stack3d.TargetUiState
import com.google.accompanist.insets.SimpleImeAnimationController
import io.ktor.network.tls.CertificateAndKey
import io.ktor.network.tls.TLSClientHandshake
import io.ktor.network.tls.TLSVersion
import io.ktor.network.tls.writeTLSCertificates
import io.ktor.network.tls.writeTLSClientHello
import io.ktor.utils.io.core.BytePacketBuilder
import java.security.cert.X509Certificate
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.sync.SemaphoreImpl
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.routing.RoutedRequest
import org.http4k.routing.RoutedResponse
import org.http4k.routing.TemplateRoutingHttpHandler
import org.http4k.routing.TemplateRoutingWsHandler
import org.http4k.routing.`TemplateRoutingWsHandler$invoke$1$1`
import org.http4k.testing.`TestWsClient$socket$1`
import org.http4k.websocket.Websocket
import org.http4k.websocket.WsStatus

/**
 * Single-argument function whose behaviour is selected by [kind], acting on the captured [target].
 */
class DispatchLambda(
    val target: Any?,
    val kind: Int,
) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            // The throwable is cast but not used; the semaphore permit is released whether or not
            // a failure was passed.
            0 -> {
                p1 as Throwable?
                (target as SemaphoreImpl).release()
                return Unit
            }
            1 -> {
                return (target as Class<*>).isInstance(p1)
            }
            2 -> {
                return (target as Array<Any?>).contains(p1)
            }
            3 -> {
                // Passes non-null elements through unchanged and stops on the first null, naming
                // the whole sequence in the message.
                return if (p1 == null) {
                    throw IllegalArgumentException("null element found in " + (target as Sequence<Any?>) + ".")
                } else p1
            }
            4 -> {
                p1 as Number
                // Produces "elementName: serialName" for that element index; an index outside the
                // descriptor's elements fails in the descriptor lookups.
                val index = p1.toInt()
                val desc = target as SerialDescriptorImpl
                return desc.getElementName(index) + ": " + desc.getElementDescriptor(index).serialName
            }
            5 -> {
                p1 as GraphicsLayerScope
                val e = target as ShadowGraphicsLayerElement
                // Elevation is converted to pixels with the scope's own density, so the same
                // element gives different shadow sizes on screens of different density.
                p1.shadowElevation = p1.toPx(e.elevation)
                p1.shape = e.shape
                p1.clip = e.clip
                p1.ambientShadowColor = e.ambientColor
                p1.spotShadowColor = e.spotColor
                return Unit
            }
            6 -> {
                p1 as Pair<Any?, KeyHolder>
                // True when the key of the pair's second value differs from target, so the pair
                // with a matching key is the one filtered out.
                return !((p1.second.key()) == (target as KeyHolder))
            }
            7 -> {
                p1 as SharedElement
                (target as SharedElement).updateMatch()
                return Unit
            }
            8 -> {
                p1 as GraphicsLayerScope
                val g = target as androidx.compose.ui.graphics.b
                // Copies every field of g onto the matching layer property in one pass, so the
                // layer reflects g completely after each call.
                p1.scaleX = g.w
                p1.scaleY = g.x
                p1.alpha = g.y
                p1.translationX = g.z
                p1.translationY = g.A
                p1.shadowElevation = g.B
                p1.rotationX = g.C
                p1.rotationY = g.D
                p1.rotationZ = g.E
                p1.cameraDistance = g.F
                p1.transformOrigin = g.G
                p1.shape = g.H
                p1.clip = g.I
                p1.renderEffect = g.J
                p1.ambientShadowColor = g.K
                p1.spotShadowColor = g.L
                p1.compositingStrategy = g.M
                return Unit
            }
            9 -> {
                p1 as Number
                (target as SimpleImeAnimationController).insetTo(p1.toFloat().roundToInt())
                return Unit
            }
            10 -> {
                p1 as Throwable?
                if (p1 != null) {
                    (target as SingleProcessDataStore<Any?>).h.value = FailureResult(p1)
                }
                // The lock is shared by every store, so activeFiles is never changed by two stores
                // at once.
                synchronized(SingleProcessDataStore.activeFilesLock) {
                    SingleProcessDataStore.activeFiles.remove((target as SingleProcessDataStore<Any?>).a().absolutePath)
                }
                return Unit
            }
            11 -> {
                p1 as SnackbarEntry
                return p1.data == (target as androidx.compose.material3.SnackbarData)
            }
            12 -> {
                p1 as MaterialSnackbarEntry
                return p1.data == (target as androidx.compose.material.SnackbarData)
            }
            13 -> {
                // Each numeric state branch converts the incoming number to its own type, so 2.7
                // sent to the int state is stored as 2.
                p1 as Number
                (target as SnapshotMutableDoubleStateImpl).doubleValue = p1.toDouble()
                return Unit
            }
            14 -> {
                p1 as Number
                (target as SnapshotMutableFloatStateImpl).floatValue = p1.toFloat()
                return Unit
            }
            15 -> {
                p1 as Number
                (target as SnapshotMutableIntStateImpl).intValue = p1.toInt()
                return Unit
            }
            16 -> {
                p1 as Number
                (target as SnapshotMutableLongStateImpl).longValue = p1.toLong()
                return Unit
            }
            17 -> {
                (target as SnapshotMutableStateImpl<Any?>).value = p1
                return Unit
            }
            18 -> {
                val observer = target as SnapshotStateObserver
                // Reads are recorded only while h is false.
                if (!observer.h) {
                    synchronized(observer.f) {
                        // Record the read against the scope currently being observed
                        val scopeMap = observer.i!!
                        val scope = scopeMap.b!!
                        val token = scopeMap.d
                        var reads = scopeMap.c
                        // The read map is created on first use and stored both in c and in f under
                        // the current scope, so later reads reuse the same map.
                        if (reads == null) {
                            reads = MutableObjectIntMap()
                            scopeMap.c = reads
                            scopeMap.f.set(scope, reads)
                        }
                        scopeMap.c(p1, token, scope, reads)
                    }
                }
                return Unit
            }
            19 -> {
                p1 as Number
                return p1.toFloat() - (target as TargetUiState).positionInList
            }
            // The request is ignored; the same captured response is returned for every call.
            20 -> {
                p1 as Request
                return target as Response
            }
            21 -> {
                p1 as Throwable?
                val acquire = target as PendingAcquire
                // The continuation is cancelled with the given cause and then cleared, so a second
                // call finds nothing left to cancel.
                acquire.continuation?.cancel(p1)
                acquire.continuation = null
                return Unit
            }
            22 -> {
                p1 as Density
                // Only the horizontal offset moves, rounded to whole pixels; the density argument
                // is unused.
                return IntOffset((target as DismissState).offset.value.roundToInt(), 0)
            }
            23 -> {
                p1 as Number
                val s = target as SwipeableState
                // The delta is added to the value in g, and the result is clamped into the bounds;
                // the overshoot past them is handed to resistance. With bounds 0 and 100, g at 95
                // and a delta of 10, newValue is 105, clamped is 100 and newOffset is 5, so e
                // becomes 100 plus the resistance for 5, or exactly 100 when no resistance is set.
                val newValue = s.g.floatValue + p1.toFloat()
                val clamped = newValue.coerceIn(s.minBound, s.maxBound)
                val newOffset = newValue - clamped
                val res = s.resistance?.computeResistance(newOffset) ?: 0f
                s.e.floatValue = clamped + res
                s.f.floatValue = newOffset
                s.g.floatValue = newValue
                return Unit
            }
            24 -> {
                p1 as BytePacketBuilder
                // A null target writes an empty certificate list rather than failing.
                val certificateChain = (target as CertificateAndKey?)?.certificateChain ?: emptyArray<X509Certificate>()
                p1.writeTLSCertificates(certificateChain)
                return Unit
            }
            25 -> {
                p1 as BytePacketBuilder
                val handshake = target as TLSClientHandshake
                p1.writeTLSClientHello(
                    TLSVersion.TLS12,
                    handshake.a.cipherSuites,
                    handshake.d,
                    ByteArray(32),
                    handshake.a.serverName,
                )
                return Unit
            }
            26 -> {
                p1 as Number
                val state = target as com.bumble.appyx.components.spotlight.ui.sliderscale.TargetUiState
                // Distance from a, less a 0.15 dead zone, capped to the range 0 to 0.25: with a at
                // 0.5, an input of 0.2 gives 0.15, an input of 0.5 gives 0, and an input of 1.0
                // gives 0.25.
                return (abs(state.a - p1.toFloat()) - 0.15f).coerceIn(0f, 0.25f)
            }
            27 -> {
                p1 as Request
                val t = target as TemplateRoutingHttpHandler
                // The request is wrapped with t.b before it is passed to t.c, and the response is
                // wrapped with the same t.b.
                return RoutedResponse(t.c(RoutedRequest(p1, t.b)), t.b)
            }
            28 -> {
                p1 as Websocket
                val t = target as TemplateRoutingWsHandler
                // This function and the socket are passed on inside a new handler object rather
                // than being used directly.
                t.b(`TemplateRoutingWsHandler$invoke$1$1`(this, p1))
                return Unit
            }
            else -> {
                // Every kind not matched above lands here, so a kind outside 0 to 28 also treats
                // its argument as a WsStatus and appends a status event.
                p1 as WsStatus
                (target as `TestWsClient$socket$1`).`this$0`.a.add(WsStatusEvent(p1, 0))
                return Unit
            }
        }
    }
}
