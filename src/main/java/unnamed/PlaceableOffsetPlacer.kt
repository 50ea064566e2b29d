/*
 * Acts as a layout placement block for one measured Placeable. It reads offsetX and offsetY from
 * offsetState at the time of placement and turns them into whole pixels with the measure scope
 * before placing.
 */
package unnamed

import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable

class PlaceableOffsetPlacer(
    private val offsetState: PlacementOffsets,
    private val placeable: Placeable,
    private val scope: MeasureScope,
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        // When relative is true, placeRelative mirrors the x position in right-to-left layouts.
        // Otherwise place uses x exactly as given.
        if (offsetState.relative) {
            placementScope.placeRelative(
                placeable,
                scope.roundToPx(
                    (offsetState.offsetX)
                ),
                scope.roundToPx(
                    (offsetState.offsetY)
                )
            )
        } else {
            placementScope.place(
                placeable,
                scope.roundToPx(
                    (offsetState.offsetX)
                ),
                scope.roundToPx(
                    (offsetState.offsetY)
                )
            )
        }
    }
}
