/*
 * Cloud account models: a login answer with its tokens and allowed second factors, the one-time
 * password step and its 403 body, and the domains with the servers each one reaches.
 */
package com.pelrafen.model.cloud

import com.pelrafen.model.ServerKind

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
    /**
     * An exact, case-sensitive match, so "email" would not count.
     */
    fun hasEmailOtpProvider() = "Email" in otpProviders
    fun hasMicrosoftOtpProvider() = "Microsoft" in otpProviders
}

class LoginDataGp {
    var accessToken: String? = null
    var clientId: String? = null
}

/** The body of a 403 answer to a login that needs a one-time password. */
class OTPError(val values: Values? = null) {
    /**
     * Both counts are strings and null when absent; a caller must convert them to numbers.
     */
    class Values(val otpLoginAttemptsLeft: String? = null, val otpLoginRetryAfterSec: String? = null)
}

/** The second step of a login: the one-time password of an email code or of an authenticator app. */
sealed interface OtpVerify {
    val username: String
    val code: String
}

/**
 * The two kinds hold the same fields; only the class tells which second factor the code belongs
 * to.
 */
data class OtpVerifyEmail(override val username: String, override val code: String) : OtpVerify
data class OtpVerifyMS(override val username: String, override val code: String) : OtpVerify

/** A domain of a cloud account: the servers it reaches. */
class Domain(val id: Long = 0, val name: String = "", val servers: List<DomainServer> = emptyList())

/**
 * kind defaults to AxxonNext when an entry omits it.
 */
class DomainServer(
    val id: Long = 0,
    val name: String = "",
    val kind: ServerKind = ServerKind.AxxonNext,
    val url: String = "",
    val username: String = "",
    val password: String = "",
)
