/*
 * Wraps a call to either the material NavigationRail or the TopAppBar composable in a function of
 * a Composer and an int, so that it can be run again later with the arguments captured at
 * construction. The public constructor that is used fixes the mode. The PaddingValues overload
 * selects the top bar. The overload taking two scoped lambdas selects the rail.
 */
package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.NavigationRail_HsRjFd4
import androidx.compose.material.TopAppBar_HsRjFd4
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/**
 * The private constructor takes the mode in gib2: 0 calls TopAppBar and 1 calls NavigationRail.
 * Holding one class for both modes means hui is typed Any and is cast back in invoke.
 */
class BarLambda private constructor(gib2: Int, mod: Modifier, background: Long, contentColor: Long, tonalElevation: Float, hui: Any, content: Function3<*, *, *, *>, int: Int, int2: Int): Function2<Composer, Int, Unit> {
    private val gib2 = gib2
    private val mod = mod
    private val background = background
    private val contentColor = contentColor
    private val tonalElevation = tonalElevation
    private val hui = hui
    private val content = content
    private val int = int
    private val int2 = int2
    /**
     * Mode 0: hui holds the top bar's content padding and content is its row-scoped body.
     */
    constructor(mod: Modifier, background: Long, contentColor: Long, tonalElevation: Float, hui: PaddingValues, content: Function3<*, *, *, *>, int: Int, int2: Int): this(0, mod, background, contentColor, tonalElevation, hui, content, int, int2)
    /**
     * Mode 1: both content and hui are column-scoped composable lambdas that are handed to the
     * rail.
     */
    constructor(mod: Modifier, background: Long, contentColor: Long, tonalElevation: Float, content: Function3<*, *, *, *>, hui: Function3<*, *, *, *>, int: Int, int2: Int): this(1, mod, background, contentColor, tonalElevation, hui, content, int, int2)
    override operator fun invoke(composer: Composer, int10: Int) {
        if (gib2 == 1) {
            // Sets bit 0 of the captured changed flags and passes them through updateChangedFlags
            // before the composable receives them. int2 is forwarded unchanged as the defaults
            // mask.
            val gg = updateChangedFlags(int or 1)
            NavigationRail_HsRjFd4(mod, background, contentColor, tonalElevation, content as Function3<ColumnScope, Composer, Int, Unit>, hui as Function3<ColumnScope, Composer, Int, Unit>, composer, gg, int2)
        }
        else {
            // The same flag adjustment as the rail branch, so both modes pass their flags to the
            // composable in the same way.
            val gg = updateChangedFlags(int or 1)
            TopAppBar_HsRjFd4(mod, background, contentColor, tonalElevation, hui as PaddingValues, content as Function3<RowScope, Composer, Int, Unit>, composer, gg, int2)
        }
    }
}
