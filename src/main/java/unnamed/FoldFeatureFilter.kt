/*
 * Singleton predicate over sidecar display features; invoke delegates to the type check, so it can
 * be passed wherever a Boolean-returning filter is expected.
 */
package unnamed

import androidx.window.sidecar.SidecarDisplayFeature
import kotlin.jvm.internal.Lambda

object FoldFeatureFilter : Lambda<Boolean>(1), Function1<SidecarDisplayFeature, Boolean> {

    // Accepts display features of type 1 or 2
    fun isFoldOrHalfOpen(feature: SidecarDisplayFeature): Boolean {
        return feature.type == 1 || feature.type == 2
    }

    override fun invoke(feature: SidecarDisplayFeature): Boolean = isFoldOrHalfOpen(feature)
}
