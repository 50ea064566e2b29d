/*
 * Calls the model's stopServices when the disposable effect returning this object leaves
 * composition.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.runtime.DisposableEffectResult

private class ModelStopServicesEffect(
    private val model: LoginModel
) : DisposableEffectResult {
    override fun dispose() {
        model.stopServices()
    }
}
