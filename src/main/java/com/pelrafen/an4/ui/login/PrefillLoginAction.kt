/*
 * Click handler that copies a saved login's url, email and password into the model's cloud fields,
 * then hides the prefills dialog.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.runtime.MutableState

internal class PrefillLoginAction(
    private val model: LoginModel,
    private val login: Login,
    private val showPrefillsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        model.cloudUrl = login.url
        model.userCloud = login.email
        model.paswCloud = login.passw

        showPrefillsDialog.value = false
    }

}
