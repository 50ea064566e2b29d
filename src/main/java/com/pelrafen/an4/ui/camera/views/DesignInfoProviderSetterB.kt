/*
 * Wraps a Measurer as a SemanticsPropertyReceiver function, so it fits where a semantics block is
 * expected.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.setDesignInfoProvider

private class DesignInfoProviderSetterB(private val measurer: Measurer) :
    (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Each call passes the one stored measurer along with the receiver it is given.
        setDesignInfoProvider(receiver, measurer)
    }
}
