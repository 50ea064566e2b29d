/*
 * Declares the client of the cloud account service. A User logs in by password, by one-time
 * password or by Google sign-in, and the tokens each login gives go to the TokenStorage. domains()
 * and dashboards() then draw on those tokens. A login that needs a one-time password ends in
 * OtpRequestException instead of a response, and the caller finishes it through otpVerify.
 */
package com.pelrafen.api.cloud

import com.pelrafen.model.cloud.Domain
import com.pelrafen.model.cloud.LoginDataGp
import com.pelrafen.model.cloud.LoginResponse
import com.pelrafen.model.cloud.OtpVerify
import com.pelrafen.model.cloud.dashboards.Dashboard

/** The client of the cloud account service at url (a setting: Prefs.cloudUrl). */
interface IAxxonCloudClient {
    var url: String
    /** Where the account's tokens are kept; a login and each refresh write there. */
    var tokenStorage: TokenStorage
    /** The account that logged in last. */
    val username: String

    fun user(): User

    /** The account's domains and their servers; an expired access token is refreshed once. */
    suspend fun domains(): List<Domain>

    /** The account's dashboards, their widgets' values as of now. */
    suspend fun dashboards(): List<Dashboard>

    interface User {
        /** Throws OtpRequestException where the account asks a one-time password too (an email code is sent then). */
        suspend fun login(user: String, password: String): LoginResponse
        suspend fun otpVerify(v: OtpVerify): LoginResponse
        /** A login with a Google sign-in token. */
        suspend fun loginGp(data: LoginDataGp): LoginResponse

        // Carries the LoginResponse of the first step, since the exception takes the place of
        // login's return value.
        class OtpRequestException(val loginResponse: LoginResponse) : Exception("a one-time password is required")
    }
}

/** The tokens of a cloud account (com.pelrafen.an4.db.DBTokenStorageCloud keeps them with the account). */
interface TokenStorage {
    val accessToken: String
    val refreshToken: String
    /**
     * Both tokens are written in one call, so a refresh replaces the pair together.
     */
    fun save(accessToken: String, refreshToken: String)
}
