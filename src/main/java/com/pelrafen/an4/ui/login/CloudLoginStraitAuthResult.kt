/*
 * Trades a signed-in Google account for an OAuth token scoped to email and profile, then passes
 * both to the model's cloud login.
 */
package com.pelrafen.an4.ui.login

import android.content.Context

import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

internal suspend fun Context.loginCloudWithGoogleToken(
    account: GoogleSignInAccount,
    model: LoginModel,
) {
    // Throws before any token request if the sign-in result carries no Android account.
    val androidAccount = account.account!!
    val token = GoogleAuthUtil.getToken(
        this,
        androidAccount,
        "oauth2:email profile"
    )
    model.loginCloudWithGoogle(
        account = account,
        token = token,
    )
}
