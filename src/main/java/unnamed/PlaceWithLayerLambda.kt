/*
 * Placement block that puts the captured placeable at the origin, passing layer.N as its layer
 * block.
 */
package unnamed

import androidx.compose.ui.graphics.b
import androidx.compose.ui.layout.Placeable
import kotlin.jvm.internal.Lambda

class PlaceWithLayerLambda(
    val placeable: Placeable,
    val layer: b
) : Lambda<Unit>(1), Function1<Placeable.PlacementScope, Unit> {

    override fun invoke(scope: Placeable.PlacementScope) {
        scope.placeWithLayer(placeable, 0, 0, layerBlock = layer.N)
    }
}
