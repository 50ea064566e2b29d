/*
 * Singleton placement block that places nothing and ignores the scope it gets.
 */
package unnamed

import androidx.compose.ui.layout.Placeable
import kotlin.jvm.internal.Lambda

object EmptyPlacementLambda : Lambda<Unit>(1), Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(scope: Placeable.PlacementScope) = Unit
}
