/*
 * Semantics block that registers the Measurer as the design-info provider of a constraint layout
 * node, so tooling reading the semantics tree can query its layout design information.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.setDesignInfoProvider

class ConstraintDesignInfo(
    private val measurer: Measurer,
) : SemanticsPropertyReceiver.() -> Unit {

    override fun invoke(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
        semanticsPropertyReceiver.apply {
            setDesignInfoProvider(measurer)
        }
    }
}
