/*
 * Talks to the cloud account service: AxxonCloudApi declares its routes, and AxxonCloudClient logs
 * in with a password, a one-time code or loginGp data, then calls the bearer-protected routes. The
 * Retrofit service is cached and rebuilt whenever url changes. A successful login saves both
 * tokens in tokenStorage and sets username. authorized sends the stored access token and, on a
 * 401, refreshes both tokens once and retries.
 */
package com.pelrafen.api.cloud

import com.pelrafen.api.util.ApiServiceFactory
import com.pelrafen.model.cloud.Domain
import com.pelrafen.model.cloud.LoginDataGp
import com.pelrafen.model.cloud.LoginResponse
import com.pelrafen.model.cloud.OtpVerify
import com.pelrafen.model.cloud.OtpVerifyEmail
import com.pelrafen.model.cloud.OtpVerifyMS
import com.pelrafen.model.cloud.dashboards.Dashboard
import okhttp3.HttpUrl.Companion.toHttpUrl
import retrofit2.HttpException
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/** The cloud account service's routes, each named "<service>/<method>" after its method. */
interface AxxonCloudApi {
    /**
     * A failed answer that lists otpProviders means a one-time code is needed; User.login handles
     * that case.
     */
    @POST("User/login")
    suspend fun login(@Body body: LoginData): LoginResponse

    /** Sends the account an email code for the login it has begun. */
    @POST("User/otpRequest")
    suspend fun otpRequest(@Body body: OtpRequest)

    @POST("User/otpVerifyEmail")
    suspend fun otpVerifyEmail(@Body body: OtpVerifyEmail): LoginResponse

    @POST("User/otpVerifyMS")
    suspend fun otpVerifyMS(@Body body: OtpVerifyMS): LoginResponse

    @POST("User/loginGp")
    suspend fun loginGp(@Body body: LoginDataGp): LoginResponse

    @POST("User/refresh")
    suspend fun refresh(@Body body: Refresh): LoginResponse

    /**
     * bearer is the whole header value, "Bearer " plus the token, as built by authorized.
     */
    @GET("User/domains")
    suspend fun domains(@Header("Authorization") bearer: String): List<Domain>

    @GET("Dashboards/dashboards")
    suspend fun dashboards(@Header("Authorization") bearer: String): List<Dashboard>

    class LoginData(val username: String, val password: String)
    class OtpRequest(val username: String, val provider: String)
    class Refresh(val refreshToken: String)
}

/** The cloud client: logs in (password, one-time password, Google), keeps the tokens in tokenStorage and refreshes them. */
class AxxonCloudClient(override var url: String, override var tokenStorage: TokenStorage) : IAxxonCloudClient {
    override var username: String = ""
        private set

    /**
     * The url the cached service was built for; a mismatch with url forces a rebuild.
     */
    private var apiUrl = ""
    private var mApi: AxxonCloudApi? = null

    /** The service at url; an address without a scheme is https. */
    private fun api(): AxxonCloudApi {
        if (mApi == null || apiUrl != url) {
            apiUrl = url
            mApi = ApiServiceFactory((if (url.startsWith("http")) url else "https://$url").toHttpUrl(), "")
                .createJsonService(AxxonCloudApi::class.java)
        }
        return mApi!!
    }

    /**
     * A failed response is returned untouched, leaving the stored tokens and username as they
     * were.
     */
    private fun keep(response: LoginResponse, user: String): LoginResponse {
        if (response.isSuccess) {
            tokenStorage.save(response.accessToken, response.refreshToken)
            username = user
        }
        return response
    }

    override fun user() = object : IAxxonCloudClient.User {
        override suspend fun login(user: String, password: String): LoginResponse {
            val response = api().login(AxxonCloudApi.LoginData(user, password))
            // When the server needs a one-time code, an email code is requested only if email is
            // one of the providers, and the exception carries the response so the caller can go on
            // with otpVerify.
            if (!response.isSuccess && response.otpProviders.isNotEmpty()) {
                if (response.hasEmailOtpProvider()) api().otpRequest(AxxonCloudApi.OtpRequest(user, "Email"))
                throw IAxxonCloudClient.User.OtpRequestException(response)
            }
            return keep(response, user)
        }

        // The when has no else, so OtpVerify has exactly these two kinds; the username saved is
        // the one inside v.
        override suspend fun otpVerify(v: OtpVerify) = keep(when (v) {
            is OtpVerifyEmail -> api().otpVerifyEmail(v)
            is OtpVerifyMS -> api().otpVerifyMS(v)
        }, v.username)

        // The saved username is the clientId, or an empty string when it is null.
        override suspend fun loginGp(data: LoginDataGp) = keep(api().loginGp(data), data.clientId.orEmpty())
    }

    override suspend fun domains(): List<Domain> = authorized { api().domains(it) }

    override suspend fun dashboards(): List<Dashboard> = authorized { api().dashboards(it) }

    /** Makes call with the access token; an expired one is refreshed once. */
    private suspend fun <T> authorized(call: suspend (bearer: String) -> T): T = try {
        call("Bearer " + tokenStorage.accessToken)
    } catch (e: HttpException) {
        // Only 401 triggers a refresh; every other HTTP error is rethrown as it is.
        if (e.code() != 401) throw e
        // If the refresh call itself throws, that error propagates; a refresh that answers without
        // success rethrows the original 401.
        val response = api().refresh(AxxonCloudApi.Refresh(tokenStorage.refreshToken))
        if (!response.isSuccess) throw e
        tokenStorage.save(response.accessToken, response.refreshToken)
        // The retry is not guarded, so a second 401 reaches the caller and no second refresh is
        // tried.
        call("Bearer " + response.accessToken)
    }
}
