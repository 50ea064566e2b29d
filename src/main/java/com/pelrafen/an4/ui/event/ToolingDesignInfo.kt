/*
 * Used as a semantics block, it attaches the measurer as the design-info provider, so tooling can
 * query its layout information.
 */
package com.pelrafen.an4.ui.event

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.setDesignInfoProvider

private class ToolingDesignInfo(private val measurer: Measurer) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.setDesignInfoProvider(measurer)
    }
}
