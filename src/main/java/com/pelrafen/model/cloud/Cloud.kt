package com.pelrafen.model.cloud

enum class LoginProvider { Unknown, AxxonNet, Google, VKontakte, Facebook }

class LoginResponse(
    val isSuccess: Boolean = false,
    val loginProvider: LoginProvider = LoginProvider.Unknown,
    val accessToken: String = "",
    val refreshToken: String = "",
    val error: String? = null,
    /** The second factors the account may use: "Email", "Microsoft". */
    val otpProviders: List<String> = emptyList(),
) {
    fun hasEmailOtpProvider() = "Email" in otpProviders
    fun hasMicrosoftOtpProvider() = "Microsoft" in otpProviders
}

class LoginDataGp {
    var accessToken: String? = null
    var clientId: String? = null
}

/** The body of a 403 answer to a login that needs a one-time password. */
class OTPError(val values: Values? = null) {
    class Values(val otpLoginAttemptsLeft: String? = null, val otpLoginRetryAfterSec: String? = null)
}

data class OtpVerifyEmail(val username: String, val code: String)
data class OtpVerifyMS(val username: String, val code: String)
