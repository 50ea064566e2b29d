/*
 * Supplies zero-argument default and factory values. A shared instance for each mode is kept in
 * the companion, and invoke switches on that mode to return a literal, build a fresh object or
 * throw. Modes 5, 8, 12, 16, 17 and 21 construct a new object on every call, and modes 24 and 25
 * produce a new nonce each time, so two calls on one provider give distinct results. Modes that
 * return null, Unit, true, false, zero dp or a string give the same value every time. No state is
 * held beyond the fixed mode.
 */
package unnamed

import androidx.compose.foundation.text.selection.SelectionRegistrarImpl
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Shapes
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.text.SpanStyleKt
import androidx.compose.ui.unit.dp
import com.bumble.appyx.navigation.integration.ScreenSize
import com.valentinilk.shimmer.defaultShimmerTheme
import io.ktor.util.generateNonce
import java.util.LinkedHashMap
import kotlinx.serialization.SerializationException
import kotlin.jvm.internal.Lambda

// Each mode selects one of the no-argument lambda bodies merged into this class.
class DefaultValueProvider(
    arity: Int,
    private val mode: Int,
    
) : Lambda<Any?>(arity), Function0<Any?> {

    /**
     * Every companion instance uses arity 0 and a distinct mode from 0 to 29, so the second
     * constructor argument is exactly the branch that invoke takes. Several names share identical
     * bodies; for example, modes 0, 9, 10, 13, 14, 18 and 19 all return null.
     */
    companion object {
        @JvmField val nullProvider: DefaultValueProvider = DefaultValueProvider(0, 0)
        @JvmField val unitProvider: DefaultValueProvider = DefaultValueProvider(0, 1)
        @JvmField val unitProvider2: DefaultValueProvider = DefaultValueProvider(0, 2)
        @JvmField val trueProvider: DefaultValueProvider = DefaultValueProvider(0, 3)
        @JvmField val unitProvider3: DefaultValueProvider = DefaultValueProvider(0, 4)
        @JvmField val rippleConfigProvider: DefaultValueProvider = DefaultValueProvider(0, 5)
        @JvmField val falseProvider: DefaultValueProvider = DefaultValueProvider(0, 6)
        @JvmField val rippleProvider: DefaultValueProvider = DefaultValueProvider(0, 7)
        @JvmField val mapProvider: DefaultValueProvider = DefaultValueProvider(0, 8)
        @JvmField val nullProvider2: DefaultValueProvider = DefaultValueProvider(0, 9)
        @JvmField val nullProvider3: DefaultValueProvider = DefaultValueProvider(0, 10)
        @JvmField val screenSizeProvider: DefaultValueProvider = DefaultValueProvider(0, 11)
        @JvmField val selectionRegistrarProvider: DefaultValueProvider = DefaultValueProvider(0, 12)
        @JvmField val nullProvider4: DefaultValueProvider = DefaultValueProvider(0, 13)
        @JvmField val nullProvider5: DefaultValueProvider = DefaultValueProvider(0, 14)
        @JvmField val serializerErrorProvider: DefaultValueProvider = DefaultValueProvider(0, 15)
        @JvmField val shapesProvider: DefaultValueProvider = DefaultValueProvider(0, 16)
        @JvmField val materialShapesProvider: DefaultValueProvider = DefaultValueProvider(0, 17)
        @JvmField val nullProvider6: DefaultValueProvider = DefaultValueProvider(0, 18)
        @JvmField val nullProvider7: DefaultValueProvider = DefaultValueProvider(0, 19)
        @JvmField val trueProvider2: DefaultValueProvider = DefaultValueProvider(0, 20)
        @JvmField val snapshotObserverProvider: DefaultValueProvider = DefaultValueProvider(0, 21)
        @JvmField val shimmerThemeProvider: DefaultValueProvider = DefaultValueProvider(0, 22)
        @JvmField val spanStyleProvider: DefaultValueProvider = DefaultValueProvider(0, 23)
        @JvmField val nonceProvider: DefaultValueProvider = DefaultValueProvider(0, 24)
        @JvmField val nonceProvider2: DefaultValueProvider = DefaultValueProvider(0, 25)
        @JvmField val dpProvider: DefaultValueProvider = DefaultValueProvider(0, 26)
        @JvmField val dragDoneProvider: DefaultValueProvider = DefaultValueProvider(0, 27)
        @JvmField val extendProvider: DefaultValueProvider = DefaultValueProvider(0, 28)
        @JvmField val extendDragProvider: DefaultValueProvider = DefaultValueProvider(0, 29)
    }

    /**
     * A mode outside 0 to 29 falls through to the else branch, which returns the same string as
     * mode 29.
     */
    override fun invoke(): Any? = when (mode) {
        0 -> null

        1 -> Unit

        2 -> Unit

        3 -> true

        4 -> Unit

        5 -> RippleConfiguration()

        6 -> false

        7 -> androidx.compose.material.ripple.a.a

        // Each call wraps its own new LinkedHashMap, so callers never share one map, and iteration
        // follows insertion order.
        8 -> HeaderMapWrapper(LinkedHashMap())

        9 -> null

        10 -> null

        11 -> ScreenSize(0.dp, 0.dp)

        12 -> SelectionRegistrarImpl()

        13 -> null

        14 -> null

        // This branch never returns a value: every invocation throws a SerializationException with
        // the message shown.
        15 -> throw SerializationException("It is not possible to retrieve an array serializer using KClass alone, use KType instead or ArraySerializer factory")

        16 -> Shapes()

        17 -> androidx.compose.material.Shapes()

        18 -> null

        19 -> null

        20 -> true

        // The observer is started before it is returned, so it already reports changes through
        // SnapshotCallbacks.onChangedExecutor; whoever takes it should stop it when done.
        21 -> SnapshotStateObserver(SnapshotCallbacks.onChangedExecutor).apply { start() }

        22 -> defaultShimmerTheme

        23 -> SpanStyleKt.d

        24 -> generateNonce()

        25 -> generateNonce()

        26 -> 0.dp

        // Modes 27 to 29 return fixed label strings rather than objects.
        27 -> "Mouse.onDragDone"

        28 -> "Mouse.onExtend"

        29 -> "Mouse.onExtendDrag"

        else -> "Mouse.onExtendDrag"
    }
}
