/*
 * Supplies a semantics block that registers the given measurer as the design-info provider, so
 * tools reading this node's semantics can ask the measurer for layout design information.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.setDesignInfoProvider

private data class ConstraintLayoutDesignInfo(
    val measurer: Measurer
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
        with(semanticsPropertyReceiver) {
            setDesignInfoProvider(
                measurer
            )
        }
    }
}
