/*
 * Holds the immutable state of a login screen, keeping separate URL, user, password and loading
 * status for the cloud and direct paths alongside one-time-code fields, the available login types
 * and a TV-mode flag.
 */
package com.pelrafen.an4.ui.login

import com.pelrafen.utils.ui.Loading

/**
 * Every property is a val, so updates go through copy(); a default instance starts on CLOUD with
 * both loadings Idle.
 */
data class LoginViewState(
    val urlCloud: String = "",
    val userCloud: String = "",
    val paswCloud: String = "",
    val cloudLoading: Loading = Loading.Idle,
    val urlDirect: String = "",
    val userDirect: String = "",
    val paswDirect: String = "",
    val nameDirect: String = "",
    val directLoading: Loading = Loading.Idle,
    val otpCode: String = "",
    val loginTypes: List<LoginType> = emptyList(),
    val currentLoginType: LoginType = LoginType.CLOUD,
    val googleAvailable: Boolean = false,
    val loginsCloud: List<Login> = getDefaultCloudLogins(),
    val loginsDirect: List<Login> = getDefaultDirectLogins(),
    val demoLogins: List<Login> = emptyList(),
    val otpMethod: OtpMethod = OtpMethod.None,
    val otpMethods: List<OtpMethod> = emptyList(),
    val tvMode: Boolean = false,
    val otpLoginAttemptsLeft: Int = 0,
    val otpLoginRetryAfterSec: Int = 0,
)
