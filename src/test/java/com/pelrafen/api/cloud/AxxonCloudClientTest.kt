/*
 * Runs AxxonCloudClient against a cloud StubServer whose CloudState reads time from the mutable
 * now, so a test can age tokens by moving the clock instead of waiting. The state maps two server
 * kinds to fixed local urls, which domains reports back. Each test gets a fresh client and an
 * in-memory TokenStorage, while the server and its state are shared by all tests.
 */
package com.pelrafen.api.cloud

import com.pelrafen.model.ServerKind
import com.pelrafen.model.cloud.LoginDataGp
import com.pelrafen.model.cloud.LoginProvider
import com.pelrafen.model.cloud.OTPError
import com.pelrafen.model.cloud.OtpVerifyEmail
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.server.CloudState
import stubs.server.StubServer
import stubs.server.cloudServer

/** The cloud client against the cloud stand-in (stubs/server/cloud.json). */
@RunWith(RobolectricTestRunner::class)
class AxxonCloudClientTest {
    companion object {
        var now = System.currentTimeMillis()
        /**
         * The clock lambda reads now on every call, so changing now in a test moves server time
         * right away.
         */
        val state = CloudState(mapOf("AxxonNext" to "http://127.0.0.1:1/", "Intellect" to "http://127.0.0.1:2/"), clock = { now })
        lateinit var stub: StubServer

        @BeforeClass @JvmStatic
        fun start() {
            stub = cloudServer(state).start()
        }

        @AfterClass @JvmStatic
        fun stop() = stub.stop()
    }

    /**
     * save stores both tokens, and tests read them back to see what the client kept after a login
     * or a refresh.
     */
    private val tokens = object : TokenStorage {
        override var accessToken = ""
        override var refreshToken = ""
        override fun save(accessToken: String, refreshToken: String) {
            this.accessToken = accessToken
            this.refreshToken = refreshToken
        }
    }
    private val client = AxxonCloudClient(stub.url, tokens)

    @Test
    fun `a login that asks a one-time password succeeds with the emailed code`() = runBlocking {
        // Logging in to this account throws OtpRequestException, which carries the login response,
        // and that response offers both one-time-password providers it checks.
        val asked = runCatching { client.user().login("otp@example.com", "secret") }.exceptionOrNull()
        val response = (asked as IAxxonCloudClient.User.OtpRequestException).loginResponse
        assertTrue(response.hasEmailOtpProvider() && response.hasMicrosoftOtpProvider())
        // The code the server issued for this address is read directly from state.codes.
        val code = state.codes.getValue("otp@example.com")
        // a wrong code is refused with the attempts left
        val wrong = runCatching { client.user().otpVerify(OtpVerifyEmail("otp@example.com", "000000".takeIf { it != code } ?: "111111")) }
            .exceptionOrNull() as HttpException
        assertEquals(403, wrong.code())
        assertEquals("2", Gson().fromJson(wrong.response()?.errorBody()?.string(), OTPError::class.java).values?.otpLoginAttemptsLeft)
        // The right code logs in: the access token is saved, username is set and domains become
        // readable.
        val login = client.user().otpVerify(OtpVerifyEmail("otp@example.com", code))
        assertTrue(login.isSuccess)
        assertEquals(login.accessToken, tokens.accessToken)
        assertEquals("otp@example.com", client.username)
        assertEquals(listOf("Office"), client.domains().map { it.name })
    }

    @Test
    fun `domains list the stand-in's servers, and an expired token is refreshed`() = runBlocking {
        assertTrue(client.user().login("user@example.com", "secret").isSuccess)
        val servers = client.domains().single().servers
        assertEquals(listOf(ServerKind.AxxonNext to "http://127.0.0.1:1/", ServerKind.Intellect to "http://127.0.0.1:2/"),
            servers.map { it.kind to it.url })
        val before = tokens.accessToken to tokens.refreshToken
        // Moving the clock 301 seconds forward makes the token expire on the server. domains()
        // still succeeds, and both stored tokens change, so the client refreshed and saved them.
        now += 301_000
        assertEquals(2, client.domains().single().servers.size)
        assertNotEquals(before.first, tokens.accessToken)
        assertNotEquals(before.second, tokens.refreshToken)
        // a wrong password, and a Google token for an account, each by their own rule
        assertEquals(401, (runCatching { client.user().login("user@example.com", "x") }.exceptionOrNull() as HttpException).code())
        val google = client.user().loginGp(LoginDataGp().apply { accessToken = "t"; clientId = "google-1" })
        assertEquals(LoginProvider.Google, google.loginProvider)
    }
}
