/*
 * Packs many unrelated one-argument callbacks into one class. The integer kind picks a branch, and
 * the argument and the two captured values are cast to the types that branch needs. The branches
 * cover animation and transition bookkeeping, LiveData mapping, cached drawing, text context
 * menus, window insets, graphics-layer rotation, typeface caching and http4k request handling. The
 * casts are unchecked, so pairing a kind with captured values of the wrong types fails with
 * ClassCastException when the callback is invoked, not when it is built. Kinds 11 and 10 work as a
 * pair: kind 11 builds an outline once per cache pass and gives a kind-10 instance to
 * onDrawBehind, which draws that outline.
 */
package unnamed

import androidx.arch.core.util.Function
import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.contextmenu.ContextMenuState
import androidx.compose.foundation.gestures.UpdatableAnimationState
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.text.TextContextMenuItems
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.selection.Selection
import androidx.compose.foundation.text.selection.SelectionManager
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material.MutableWindowInsets
import androidx.compose.material3.TooltipScopeImpl
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.TypefaceRequest
import androidx.compose.ui.text.font.TypefaceRequestCache
import androidx.compose.ui.text.font.TypefaceResult
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.MediatorLiveData
import com.bumble.appyx.interactions.ui.property.impl.RotationX
import com.bumble.appyx.interactions.ui.property.impl.RotationY
import com.bumble.appyx.interactions.ui.property.impl.RotationZ
import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder
import io.ktor.http.content.OutgoingContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.http4k.core.Request
import org.http4k.core.RequestContext
import org.http4k.core.RequestContexts
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.lens.Failure
import org.http4k.lens.LensFailure

// One-argument callback whose behaviour is selected by [gib]; any unlisted kind merges headers.
class MultiLambda(gib: Int, receiver: Any?, hui: Any?): Function1<Any?, Any?> {
    /**
     * The branch selector is tested from 21 down to 0. Any other value, including a negative one,
     * falls through to the header merge at the end.
     */
    private val gib = gib
    private val receiver = receiver
    private val hui = hui
    /**
     * The result is Unit for branches that only have side effects. Otherwise it is what the branch
     * produces: a DrawResult, an http4k Response, a dispose handle or a request-context value.
     */
    override operator fun invoke(it: Any?): Any? {
        if (gib == 21) {
            val value2 = it as Long
            val receiver2 = receiver as UpdatableAnimationState
            val hui2 = hui as Function1<Float, Any?>
            // Reads the accumulated value and resets it to zero before handing it on, so each
            // amount reaches the callback once. For example, 3.5 is delivered as 3.5 and the next
            // call starts from 0.
            val cum = receiver2.value
            receiver2.value = 0.0f
            hui2.invoke(cum)
            return Unit
        }
        else if (gib == 20) {
            val result = it as TypefaceResult
            val receiver2 = receiver as TypefaceRequestCache
            val hui2 = hui as TypefaceRequest
            // Cache writes happen under the cache's lock. A non-cacheable result removes any
            // earlier entry for the same request instead of leaving the old one in place.
            synchronized(receiver2.lock) {
                if (result.cacheable)
                    receiver2.b.put(hui2, result)
                else
                    receiver2.b.remove(hui2)
            }
            return Unit
        }
        else if (gib == 19) {
            val receiver2 = it as DisposableEffectScope
            val gib2 = receiver as Transition<*>
            val hui2 = hui as Transition<*>
            // The child transition is added now, and the returned handle removes that same
            // transition on dispose, so each add is paired with exactly one remove.
            gib2.addTransition(hui2)
            return receiver2.onDispose {
                gib2.removeTransition(hui2)
            }
        }
        else if (gib == 18) {
            val receiver2 = it as DisposableEffectScope
            val gib2 = receiver as CoroutineScope
            val hui2 = hui as Transition<*>
            // UNDISPATCHED runs the transition runner on the current thread until its first
            // suspension. The dispose action returned below does nothing, so this branch never
            // cancels the launched job.
            gib2.launch(start = CoroutineStart.UNDISPATCHED, block = TransitionRunner(hui2, null) as (suspend CoroutineScope.() -> Unit))
            return receiver2.onDispose { }
        }
        else if (gib == 17) {
            val value2 = it as Any?
            val gib2 = receiver as MediatorLiveData<Any?>
            val hui2 = hui as Function<Any?, Any?>
            // Kind 17 maps the argument through an arch-core Function via apply, and kind 16 maps
            // it through a Kotlin function. Both assign the mediator's value, and LiveData only
            // allows that on the main thread.
            gib2.value = hui2.apply(value2)
            return Unit
        }
        else if (gib == 16) {
            val value2 = it as Any?
            val gib2 = receiver as MediatorLiveData<Any?>
            val hui2 = hui as Function1<Any?, Any?>
            gib2.value = hui2.invoke(value2)
            return Unit
        }
        else if (gib == 15) {
            val receiver2 = it as CacheDrawScope
            val gib2 = receiver as Function2<CacheDrawScope, Any?, DrawResult>
            val hui2 = hui as TooltipScopeImpl
            // Reads the tooltip's anchor bounds while the draw cache is being built and passes
            // them, with the cache scope, to the captured builder.
            return gib2.invoke(receiver2, hui2.getAnchorBounds.invoke())
        }
        else if (gib == 14) {
            val receiver2 = it as DisposableEffectScope
            val gib2 = receiver as TextLinkScope
            val hui2 = hui as Function1<Any?, Any?>
            // The listener is added when the effect starts and the handle removes it on dispose,
            // so it stays in the scope's list only while the effect is active.
            gib2.d.add(hui2)
            return receiver2.onDispose {
                gib2.d.remove(hui2)
            }
        }
        else if (gib == 13) {
            val receiver2 = it as ContextMenuScope
            val hui2 = hui as TextFieldSelectionState
            // Each item's enabled flag is computed once, when the menu is built, not when the item
            // is clicked. Each action closes the menu after it runs.
            val vasmnadp = hui2.canCut()
            val gib2 = receiver as ContextMenuState
            receiver2.item(label = { TextContextMenuItems.Cut.resolvedString() }, enabled = vasmnadp) {
                hui2.cut()
                gib2.close()
            }
            val xywu = hui2.canCopy()
            receiver2.item(label = { TextContextMenuItems.Copy.resolvedString() }, enabled = xywu) {
                hui2.copy(false)
                gib2.close()
            }
            val g = hui2.canPaste()
            receiver2.item(label = { TextContextMenuItems.Paste.resolvedString() }, enabled = g) {
                hui2.paste()
                gib2.close()
            }
            val aa = hui2.canSelectAll()
            receiver2.item(label = { TextContextMenuItems.SelectAll.resolvedString() }, enabled = aa) {
                hui2.selectAll()
                gib2.close()
            }
            return Unit
        }
        else if (gib == 12) {
            val receiver2 = it as ContextMenuScope
            val gib2 = receiver as TextFieldSelectionManager
            val hui2 = hui as ContextMenuState
            // Cut and Copy are disabled for a password transformation or a collapsed selection.
            // For example, selecting 2..5 in an editable plain field enables both, while the same
            // selection in a password field enables neither.
            val cck = gib2.visualTransformation is PasswordVisualTransformation
            val vbbnm = gib2.value.selection.collapsed
            val nnn = !vbbnm
            val jjj = nnn && gib2.editable && !cck
            receiver2.item(label = { TextContextMenuItems.Cut.resolvedString() }, enabled = jjj) {
                gib2.cut()
                hui2.close()
            }
            receiver2.item(label = { TextContextMenuItems.Copy.resolvedString() }, enabled = nnn && !cck) {
                gib2.copy(false)
                hui2.close()
            }
            val vcbjhgc = gib2.clipboardManager
            // Paste needs an editable field and a clipboard that reports text. A null clipboard
            // manager disables it.
            val v2 = gib2.editable && vcbjhgc != null && vcbjhgc.hasText()
            receiver2.item(label = { TextContextMenuItems.Paste.resolvedString() }, enabled = v2) {
                gib2.paste()
                hui2.close()
            }
            // Select All is disabled only when the selection length equals the text length. For
            // example, 5 selected of 5 characters disables it, and so does a collapsed selection
            // in empty text (0 of 0).
            val v3 = gib2.value.selection.length != gib2.value.text.length
            receiver2.item(label = { TextContextMenuItems.SelectAll.resolvedString() }, enabled = v3) {
                gib2.selectAll()
                hui2.close()
            }
            return Unit
        }
        else if (gib == 11) {
            val receiver2 = it as CacheDrawScope
            val gib2 = receiver as Shape
            val hui2 = hui as ColorProducer
            // The outline is built from the cache pass's size and layout direction. The colour is
            // not fixed here; the kind-10 callback reads it from the producer each time it draws.
            val k = gib2.createOutline(receiver2.size, receiver2.layoutDirection, receiver2)
            return receiver2.onDrawBehind(MultiLambda(10, k, hui2) as (DrawScope.() -> Unit))
        }
        else if (gib == 10) {
            val receiver2 = it as DrawScope
            val gib2 = receiver as Outline
            val hui2 = hui as ColorProducer
            // Calls the colour producer at draw time, so a colour change is picked up without
            // building the outline again.
            return receiver2.drawOutline(gib2, hui2())
        }
        else if (gib == 9) {
            val receiver2 = it as AnimationScope<Any?, AnimationVector>
            val gib2 = receiver as Function2<Any?, Any?, Any?>
            val hui2 = hui as TwoWayConverter<Any?, AnimationVector>
            val v9 = receiver2.value
            // Converts the velocity vector back to the value's own type so that the callback
            // receives the value and the velocity in matching types.
            val j = hui2.convertFromVector(receiver2.velocityVector)
            gib2.invoke(v9, j)
            return Unit
        }
        else if (gib == 8) {
            val myReq = it as Request
            val hui2 = hui as Function1<Request, Any?>
            try {
                return hui2.invoke(myReq) as Response
            }
            catch (lf: LensFailure) {
                // Failures aimed at the Response or at a RequestContext are rethrown. An overall
                // Unsupported failure becomes an unsupported-media-type response. Any other
                // failure goes to the captured handler, whose result is cast to Response.
                if (lf.target is Response)
                    throw lf
                if (lf.target is RequestContext)
                    throw lf
                if (lf.overall() == Failure.Type.Unsupported)
                    return Response(Status.UNSUPPORTED_MEDIA_TYPE)
                val gib2 = receiver as LensFailureHandler
                val ec = gib2.handler
                return (ec(lf) as Response)
            }
        }
        else if (gib == 7) {
            val receiver2 = it as ContextMenuScope
            val gib2 = receiver as ContextMenuState
            val hui2 = hui as SelectionManager
            // Copy needs a non-empty selection. Select All is disabled once the whole container is
            // already selected.
            val nnn = hui2.isNonEmptySelection()
            receiver2.item(label = { TextContextMenuItems.Copy.resolvedString() }, enabled = nnn) {
                hui2.copy()
                gib2.close()
            }
            val b = !hui2.isEntireContainerSelected()
            listOf(Unit, receiver2.item(label = { TextContextMenuItems.SelectAll.resolvedString() }, enabled = b) {
                hui2.selectAll()
                gib2.close()
            })
            return Unit
        }
        else if (gib == 6) {
            val selection2 = it as Selection
            val gib2 = receiver as SelectionManager
            val hui2 = hui as Function1<Selection, Any?>
            // The manager's selection is updated before the callback runs, so the callback sees
            // the manager already holding the new selection.
            gib2.selection = selection2
            hui2.invoke(selection2)
            return Unit
        }
        else if (gib == 5) {
            val insets = it as WindowInsets
            val cummi = hui as WindowInsets
            // Stores the captured insets minus the argument. For example, a captured bottom of 48
            // and an argument bottom of 20 leave a bottom of 28.
            val c2 = cummi.exclude(insets)
            val gib2 = receiver as MutableWindowInsets
            gib2.insets = c2
            return Unit
        }
        else if (gib == 4) {
            val receiver2 = it as GraphicsLayerScope
            val hui2 = hui as State<Float>
            // Kinds 4, 3 and 2 differ only in the rotation axis. Each reads the angle from the
            // state every time the layer block runs and takes the pivot from the captured rotation
            // property.
            receiver2.rotationZ = hui2.value
            receiver2.transformOrigin = (receiver as RotationZ).l
            return Unit
        }
        else if (gib == 3) {
            val receiver2 = it as GraphicsLayerScope
            val hui2 = hui as State<Float>
            receiver2.rotationY = hui2.value
            receiver2.transformOrigin = (receiver as RotationY).l
            return Unit
        }
        else if (gib == 2) {
            val receiver2 = it as GraphicsLayerScope
            val hui2 = hui as State<Float>
            receiver2.rotationX = hui2.value
            receiver2.transformOrigin = (receiver as RotationX).l
            return Unit
        }
        else if (gib == 1) {
            val myReq = it as Request
            val gib2 = receiver as IteratorHolder
            val hui2 = hui as Function1<Request, Any?>
            // While the captured iterator has items left, the next one is returned as the
            // response, and only after it is exhausted does the wrapped handler run. For example,
            // with two queued responses the first two requests get them and the third reaches the
            // handler.
            return (if ((gib2.iterator as Iterator<*>).hasNext())
                (gib2.iterator as Iterator<*>).next()
            else
                hui2.invoke(myReq)) as Response
        }
        else if (gib == 0) {
            val r = it as Request
            // Looks up the request's context store and reads the value stored under the captured
            // key string.
            return (receiver as RequestContexts)[r][hui as String]
        }
        // Appends the captured headers first and the content's own headers second. Because
        // appendAll adds values, a name present in both ends up with the values from each.
        val builder = it as HeadersBuilder
        builder.appendAll(receiver as Headers)
        builder.appendAll((hui as OutgoingContent).headers)
        return Unit
    }
}
