/*
 * Runs one of a fixed set of small actions on target, chosen by kind, and returns that action's
 * value or Unit. Kinds 0 through 28 each have their own branch. Any other value, negatives
 * included, falls to the last branch, which creates a navigation controller from a Context. Every
 * branch casts target to the type it needs, so a target that does not fit its kind fails with a
 * cast exception when invoked, not when constructed.
 */
package unnamed

import android.content.Context
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import androidx.compose.animation.core.SuspendAnimationKt
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.gestures.DragGestureNode
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.layout.LazyLayoutItemAnimator
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.text.TextFieldScrollerPosition
import androidx.compose.foundation.text.input.internal.ComposeInputMethodManager_androidKt
import androidx.compose.foundation.text.input.internal.CursorAnchorInfoController
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.material.DrawerKt
import androidx.compose.material.ModalBottomSheetKt
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.DatePickerColors
import androidx.compose.material3.DrawerState
import androidx.compose.material3.NavigationDrawerKt
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.ui.focus.FocusRequesterModifierNodeKt
import androidx.compose.ui.modifier.ModifierLocalManager
import androidx.compose.ui.node.DelegatableNode_androidKt
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.DrawModifierNodeKt
import androidx.compose.ui.node.LayoutNodeLayoutDelegate
import androidx.compose.ui.text.input.InputMethodManagerImpl
import androidx.fragment.app.Fragment
import androidx.lifecycle.CoroutineLiveData
import androidx.navigation.NavController
import androidx.navigation.NavInflater
import androidx.navigation.compose.NavHostControllerKt
import com.bumble.appyx.interactions.state.MutableSavedStateMapImpl
import com.google.accompanist.drawablepainter.DrawablePainter
import com.google.accompanist.drawablepainter.`DrawablePainter$callback$2$1`
import com.google.accompanist.insets.MutableWindowInsetsType
import dev.chrisbanes.snapper.LazyListSnapperLayoutInfo
import dev.chrisbanes.snapper.SnapperLayoutItemInfo
import io.ktor.client.engine.HttpClientEngineBase
import io.ktor.util.CoroutinesUtilsKt
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import org.http4k.core.MemoryBody

// Zero-argument thunk; [kind] selects which action runs on [target].
class SwitchThunk(private val target: Any?, private val kind: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (kind) {
            // Builds a new scroller position for the given orientation on every call, and nothing
            // is cached.
            0 -> TextFieldScrollerPosition((target as Orientation))
            // Unit is returned explicitly because an assignment is not an expression in Kotlin.
            1 -> {
                (target as CoroutineLiveData<*>).m = null
                Unit
            }

            2 -> (target as CursorAnchorInfoController).a()
            3 -> (target as DatePickerColors).dateTextFieldColors
            4 -> (target as LazyListState).firstVisibleItemIndex
            // Negated, so the result is true exactly when startDragImmediately returns false.
            5 -> !(target as DragGestureNode).startDragImmediately()
            6 -> `DrawablePainter$callback$2$1`(target as DrawablePainter)
            // Converts NavigationDrawerKt.a to pixels with the density that the material3 drawer
            // state requires. Case 8 does the same for the material DrawerState with DrawerKt.c_2.
            7 -> (target as DrawerState).requireDensity().toPx(NavigationDrawerKt.a)
            8 -> (target as androidx.compose.material.DrawerState).requireDensity()
                .toPx(
                    DrawerKt.c_2
                )

            // Returns whatever requestFocus reports for the node.
            9 -> FocusRequesterModifierNodeKt.requestFocus(target as FocusableNode)
            10 -> (target as Fragment).defaultViewModelProviderFactory
            11 -> ComposeInputMethodManager_androidKt.ComposeInputMethodManager(
                DelegatableNode_androidKt.requireView(
                    (target as ViewNode)
                )
            )

            12 -> {
                // Combines the SilentSupervisor() context, the engine's dispatcher and a coroutine
                // name. If a is "x", the name is "x-context".
                val context =
                    CoroutinesUtilsKt.SilentSupervisor().plus((target as HttpClientEngineBase).dispatcher)
                        .plus(CoroutineName((target as HttpClientEngineBase).a + "-context"))
                context;
            }

            13 -> SuspendAnimationKt.getDurationScale((target as CoroutineScope).coroutineContext)
            14 -> {
                // The service is looked up by the name "input_method". A missing service, or one
                // of another type, makes the cast throw.
                val systemService =
                    (target as InputMethodManagerImpl).a.context.getSystemService("input_method")
                systemService as InputMethodManager
            }

            // Same lookup as case 14, but for the foundation text input's own
            // InputMethodManagerImpl.
            15 -> {
                val systemService =
                    (target as androidx.compose.foundation.text.input.internal.InputMethodManagerImpl).a.context.getSystemService(
                        "input_method"
                    )
                systemService as InputMethodManager
            }

            // xor with true negates, so a non-blank string such as "ab" gives true and a
            // whitespace-only string such as "   " gives false.
            16 -> true.xor((target as String).isBlank())
            // Measures the outer coordinator with the delegate's t, then returns Unit.
            17 -> {
                (target as LayoutNodeLayoutDelegate).outerCoordinator.measure((target as LayoutNodeLayoutDelegate).t)
                Unit
            }

            18 -> {
                val drawModifierNode: DrawModifierNode? =
                    (target as LazyLayoutItemAnimator<*>).j
                // When j is null, no draw is invalidated and the branch only returns Unit.
                if (drawModifierNode != null) {
                    val node = drawModifierNode
                    DrawModifierNodeKt.invalidateDraw(node)
                }
                Unit
            }

            // Only casts, so the result is target itself, or an exception if target is not an item
            // provider.
            19 -> target as LazyLayoutItemProvider
            20 -> {
                // Last visible item whose offset does not exceed the snap offset.
                val layoutInfo = target as LazyListSnapperLayoutInfo
                var snapperLayoutItemInfo: SnapperLayoutItemInfo? = null
                // Each match overwrites the earlier one, so the result is the last match in
                // visibleItems order. For example, offsets -40, 0 and 60 against a threshold of 10
                // give the item at 0. The result is null when nothing matches or the list is
                // empty.
                for (e in layoutInfo.visibleItems) {
                    val it: SnapperLayoutItemInfo = e
                    // b is invoked again for each item with the layout info and that item, so the
                    // threshold is worked out per item.
                    if (it.offset <= (layoutInfo.b.invoke(
                            layoutInfo,
                            it
                        ) as Number).toInt()
                    ) {
                        snapperLayoutItemInfo = e
                    }
                }
                snapperLayoutItemInfo
            }

            21 -> SaveableRegistryWrapper(
                (target as SaveableStateRegistry),
                EmptyMaps.emptyMap()
            )

            // The false argument is fullEditor, so the connection is not treated as a full editor.
            22 -> BaseInputConnection((target as LegacyTextInputMethodRequest).view, false)
            // Counts the whole backing array of the payload, returned as a Long. array() throws
            // for a buffer that has no accessible array.
            23 -> ((target as MemoryBody).payload.array().size).toLong()
            24 -> (target as ModalBottomSheetState).requireDensity()
                .toPx(ModalBottomSheetKt.b)

            25 -> {
                (target as ModifierLocalManager).triggerUpdates()
                Unit
            }

            // c is assigned before a is read, and the branch returns a.
            26 -> (target as MutableSavedStateMapImpl).apply { c = true }.a
            // Zero gives false, and one or more running animations give true.
            27 -> (target as MutableWindowInsetsType).ongoingAnimationsCount > 0
            28 -> {
                // Falls back to a new NavInflater built from the controller's context and x when
                // inflater is null. This branch does not store the new inflater, so each such call
                // builds another.
                val navInflater = (target as NavController).inflater
                    ?: NavInflater(
                        (target as NavController).context,
                        (target as NavController).x
                    )
                navInflater
            }

            else -> NavHostControllerKt.createNavController((target as Context))
        }
    }
}
