/*
 * Works as a one-argument callback that casts p1 to the type a UI handler needs and forwards it to
 * the handler chosen by caseIndex. Indices 9, 13, 25, 26 and 27, and any index outside 0 to 28,
 * ignore p1 and return Unit. Indices 23, 24 and 28 ignore p1 and return false. Index 10 releases a
 * map view, and indices 21 and 22 build a new PlayerView for the given context on each call.
 */
package unnamed

import android.content.Context
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.Lifecycle
import androidx.media3.ui.PlayerView
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventDetailViewKt
import com.pelrafen.an4.ui.event.EventItemViewKt
import com.pelrafen.an4.ui.event.Event_viewsKt
import com.pelrafen.an4.ui.login.LoginViewKt
import com.pelrafen.an4.ui.main.MainViewKt
import com.pelrafen.an4.ui.maps.MapViewKt
import com.pelrafen.an4.ui.plan.FloorViewKt
import com.pelrafen.an4.ui.utils.JoystickKt
import com.pelrafen.an4.ui.utils.draggables.GridFrameKt
import com.pelrafen.an4.ui.utils.events.EventViewsKt
import com.pelrafen.an4.ui.utils.map_utils.GeoMap
import com.pelrafen.utils.ui.sliders.HorisontalSlidingLayoutKt
import com.pelrafen.utils.ui.sliders.SlidingPosition
import com.bumble.appyx.interactions.ui.context.UiContext
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import timber.log.Timber

class UiLambdaSwitch(private val caseIndex: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (caseIndex) {
            0 -> EventDetailViewKt.ignoreAlertAction((p1 as Action))
            1 -> EventItemViewKt.onItemAction((p1 as Action))
            2 -> EventItemViewKt.onItemMenu((p1 as Action))
            3 -> EventItemViewKt.onItemTap((p1 as Action))
            4 -> EventItemViewKt.onItemDismiss((p1 as Action))
            5 -> EventViewsKt.onEventIdSelected((p1 as String))
            6 -> Event_viewsKt.handleEventViewAction((p1 as Action))
            7 -> FloorViewKt.ignoreItemId((p1 as String))
            8 -> GeoMap.onMapReady(p1 as GoogleMap)
            9 -> Unit
            10 -> {
                // Releases the map view: drops its callbacks, destroys its lifecycle and clears the tag.
                val mapView = p1 as MapView
                // The tag must already be a MapViewTag, or the cast throws before anything is
                // released. The callbacks and the registry are read from the tag before it is
                // cleared.
                val mapViewTag = mapView.tag as MapViewTag
                val callbacks = mapViewTag.callbacks
                mapView.context.unregisterComponentCallbacks(callbacks)
                val registry = mapViewTag.registry
                // Only a registry past INITIALIZED is moved on. CREATED or RESUMED goes to
                // DESTROYED, while INITIALIZED is left as it is.
                if (registry.currentState > Lifecycle.State.INITIALIZED) {
                    registry.setState(Lifecycle.State.DESTROYED)
                }
                mapView.setTag(null)
                Unit
            }

            11 -> GridFrameKt.frameStart((p1 as Rect))
            12 -> GridFrameKt.frameEnd((p1 as Rect))
            13 -> Unit
            14 -> HorisontalSlidingLayoutKt.handleSlidingPosition((p1 as SlidingPosition))

            // p1 must be a boxed Float. An Int or a Double fails the cast instead of being
            // converted, and the same holds for cases 16 and 17.
            15 -> HorisontalSlidingLayoutKt.handleSlidingOffset(((p1 as Float)))
            16 -> JoystickKt.onJoystickX((p1 as Float))
            17 -> JoystickKt.onJoystickY((p1 as Float))
            18 -> LoginViewKt.cloudLoginTransition((p1 as AnimatedContentTransitionScope<*>))
            19 -> MainViewKt.onMainContext((p1 as UiContext))
            20 -> MapViewKt.configureMap((p1 as GoogleMap))
            21 -> {
                // Differs from case 22 only by this log line. Neither branch keeps the view, so it
                // belongs to the caller.
                Timber.i("create VideoPlayerYt")
                val playerView = PlayerView((p1 as Context))
                playerView;
            }

            22 -> {
                val playerView = PlayerView((p1 as Context))
                playerView;
            }

            23 -> false
            24 -> false
            25 -> Unit
            26 -> Unit
            27 -> Unit
            28 -> false
            else -> Unit
        }
    }
}
