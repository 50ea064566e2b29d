package com.pelrafen.an4.ui.login

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Draws the login controls matching the selected type of login:
 * TV, cloud or local server
 *
 * @param loginType the selected login type
 * @param model The interface to the data
 * @param state The current login screen state
 * @param barcodeLauncher Launcher for the barcode scanner used by the server login
 */
@Composable
fun AnimatedContentScope.LoginTypeContent(
    loginType: LoginType,
    model: LoginModel,
    state: LoginViewState,
    barcodeLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>
) {
    // Each LoginType value needs its own branch here, so adding a value to the enum means adding a
    // case.
    when (loginType) {
        LoginType.TV -> TvLogin(model)
        LoginType.CLOUD -> CloudLogin(model, state)
        // Only the local server login gets the barcode scanner launcher.
        LoginType.LOCAL -> ServerLogin(model, state, barcodeLauncher)
    }
}
