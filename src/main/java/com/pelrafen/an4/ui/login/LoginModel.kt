/*
 * Drives the login screen: one LoginViewState is held in LiveData and replaced by copies as the
 * user types or a login progresses. login() picks a path from the current login type. The cloud
 * path builds a flow of LoginResponse from password, OTP or Google credentials and passes it to
 * loginCloudInternal. The direct path validates the server, probes it and stores it. Both paths
 * keep their running flow in connection so cancelLoading can stop it, and on success they write
 * the account or server id to prefs and reset the root to the profile screen.
 */
package com.pelrafen.an4.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.App
import com.pelrafen.an4.db.DBTokenStorageCloud
import com.pelrafen.an4.db.RoomDB
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.utils.GoogleServicesChecker
import com.pelrafen.an4.utils.MyHttpServer
import com.pelrafen.an4.utils.NSDmanager
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.app_settings.Features
import com.pelrafen.api.cloud.IAxxonCloudClient
import com.pelrafen.api.common.IClientBuilder
import com.pelrafen.api.util.ConnectionError
import com.pelrafen.model.cloud.LoginDataGp
import com.pelrafen.model.cloud.LoginResponse
import com.pelrafen.model.cloud.OTPError
import com.pelrafen.model.cloud.OtpVerifyEmail
import com.pelrafen.model.cloud.OtpVerifyMS
import com.pelrafen.utils.Analytics
import com.pelrafen.utils.ui.Loading
import com.bumble.appyx.components.backstack.operation.newRoot
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.Gson
import java.net.ServerSocket
import javax.inject.Inject
import javax.security.auth.login.LoginException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import retrofit2.HttpException
import timber.log.Timber

/**
 * cloudClient is shared mutable state: its url and tokenStorage are reassigned by the login paths
 * and by data received in TV mode, so later calls use whichever account was set last.
 */
class LoginModel @Inject constructor(
    val cloudClient: IAxxonCloudClient,
    val clientBuilder: IClientBuilder,
    val features: Features,
    val db: RoomDB,
    val prefs: Prefs,
    val analytics: Analytics,
    private val nsdManager: NSDmanager,
    private val googleServicesChecker: GoogleServicesChecker
) : ViewModel() {

    /**
     * Every update reads state.value and writes a copy, so writes stay on the main thread; IO work
     * posts its results back through Dispatchers.Main before touching it.
     */
    private val _state = MutableLiveData(LoginViewState())
    val state: LiveData<LoginViewState> = _state
    /**
     * Starts as a bare Job so cancelLoading has something to cancel before any login; each new
     * login replaces it with the job collecting that login's flow.
     */
    private var connection: Job = Job()
    /**
     * Set only by startServices; keeping it lets a restart or stopServices stop the previous
     * server.
     */
    private var myHttpServer: MyHttpServer? = null

    init {
        // Types keep the fixed order TV, CLOUD, LOCAL, each present only if its pref or feature
        // allows it; with none present the list is empty and currentLoginType falls back to LOCAL.
        val types = listOfNotNull(
            LoginType.TV.takeIf { prefs.tvMode },
            LoginType.CLOUD.takeIf { features.hasFeature("connect_cloud") },
            LoginType.LOCAL.takeIf { features.hasFeature("connect_direct") },
        )
        // Each demo URL becomes a Login whose hint is the URL fragment with its first "name="
        // removed, so a URL ending in #name=Demo gives the hint Demo and an unparsable URL gives
        // an empty hint; otpMethod restores a pending OTP step from the stored ordinal.
        _state.value = state.value?.copy(
            loginTypes = types,
            currentLoginType = types.firstOrNull() ?: LoginType.LOCAL,
            googleAvailable = features.canLoginToCloudWith("google")
                    && googleServicesChecker.isAvailable(),
            demoLogins = features.urls().demoServerUrls
                .filter { it.isNotEmpty() }
                .map { s -> Login(s.toHttpUrlOrNull()?.fragment?.replaceFirst("name=", "") ?: "", s) },
            otpMethod = OtpMethod.entries[prefs.otpRequestIndex],
            tvMode = prefs.tvMode
        )
        // The stored account is looked up off the main thread; if no row matches
        // prefs.cloudAccountId, the default cloud URL from features is used, and the result is
        // posted back on Main because LiveData.setValue requires it.
        viewModelScope.launch(Dispatchers.IO) {
            val url = db.accounts().get(prefs.cloudAccountId)?.url ?: features.urls().cloud
            viewModelScope.launch(Dispatchers.Main) {
                _state.value = state.value?.copy(urlCloud = url)
            }
        }
        analytics.screenShown("Login")
    }

    /**
     * Runs the password step or the OTP step depending on otpMethod, which leaves None only after
     * the server has asked for a second factor.
     */
    private fun loginCloud() {
        if (state.value?.otpMethod == OtpMethod.None) {
            if (state.value?.userCloud.isNullOrEmpty() || state.value?.paswCloud.isNullOrEmpty()) {
                _state.value = state.value?.copy(cloudLoading = Loading.Error(
                    throwable = ConnectionError(ConnectionError.Reason.AUTH)
                ))
                return
            }
            var cloudUrl = state.value?.urlCloud?.trim().orEmpty()
            if (!cloudUrl.startsWith("http")) {
                cloudUrl = "https://$cloudUrl"
            }
            val request = cloudUrl.toHttpUrlOrNull()
            if (request == null) {
                _state.value = state.value?.copy(cloudLoading = Loading.Error(
                    throwable = ConnectionError(ConnectionError.Reason.HOST)
                ))
                return
            }
            // The normalised URL is saved to prefs and to the client before the request, so
            // cloudClient.user() targets it.
            saveCloudUrl(request.toString())
            // The flow is cold: the client call runs only when loginCloudInternal collects it,
            // after the account row exists, and the credentials are read from state at that
            // moment.
            val log = flow {
                val user = cloudClient.user()
                emit(
                    user.login(
                        state.value?.userCloud?.trim().orEmpty(),
                        state.value?.paswCloud?.trim().orEmpty()
                    )
                )
            }
            loginCloudInternal(log, state.value?.userCloud.orEmpty())
        } else {
            // The OTP step uses the username saved in prefs when OTP was requested, not the
            // current text field, so the step still works after the view model is recreated.
            val username = prefs.cloudUsername
            val otpVerify = when(state.value?.otpMethod) {
                OtpMethod.Email -> OtpVerifyEmail(
                    username,
                    state.value?.otpCode.orEmpty()
                )
                OtpMethod.Microsoft -> OtpVerifyMS(
                    username,
                    state.value?.otpCode.orEmpty()
                )
                else -> return
            }
            val log = flow {
                val user = cloudClient.user()
                emit(user.otpVerify(otpVerify))
            }
            loginCloudInternal(log, username, "")
        }
    }

    /**
     * Common tail of every cloud login: it shows progress, creates the account row and points the
     * client's token storage at it, then collects the response flow. The row is keyed by the
     * client URL and username, and photo is written only on success.
     */
    private fun loginCloudInternal(flow: Flow<LoginResponse>, username: String, photo: String = "") {
        Timber.i("LOGIN cloud..")
        viewModelScope.launch(Dispatchers.Main) {
            _state.value = state.value?.copy(cloudLoading = Loading.Progress())
        }
        // The account row is created first so tokens issued during the request land in it through
        // DBTokenStorageCloud; onStart joins this job, so the request never runs before the
        // storage has been swapped.
        val put = viewModelScope.launch(Dispatchers.IO) {
            val id = db.accounts().put(cloudClient.url, username)
            cloudClient.tokenStorage = DBTokenStorageCloud(db.accounts(), id)
        }
        // Captured before the attempt so that a login that switches to a different account id
        // resets prefs.serverId to -1.
        val oldId = prefs.cloudAccountId
        connection = flow.onStart { put.join() }.onEach {
            // A response that is not isSuccess is thrown as a LoginException, which the catch
            // below maps to Reason.OTHER.
            if (it.isSuccess) {
                Timber.i("cloud login success")
                val id = db.accounts()
                    .put(
                        cloudClient.url,
                        username,
                        photo,
                        it.loginProvider.name,
                        it.accessToken,
                        it.refreshToken
                    )
                prefs.cloudAccountId = id
                if (oldId != prefs.cloudAccountId) prefs.serverId = -1
                // Clearing the stored OTP method means a later start begins at the password step
                // again.
                prefs.otpRequestIndex = OtpMethod.None.ordinal
                analytics.cloudLogin(it.loginProvider.name)
            } else {
                throw LoginException(it.error)
            }
        }
            .flowOn(Dispatchers.IO)
            .catch {
                // On failure the row created above is deleted if it still has no token, and token
                // storage points back at the previously stored account id, so the client uses that
                // account's tokens again.
                viewModelScope.launch(Dispatchers.IO) {
                    db.accounts().deleteIfNoToken(cloudClient.url, username)
                }
                cloudClient.tokenStorage = DBTokenStorageCloud(db.accounts(), prefs.cloudAccountId)
                Timber.e(it, "cloud login showError")
                if (it is HttpException && it.code() == 401) {
                    _state.value = state.value?.copy(
                        cloudLoading = Loading.Error(
                            throwable = ConnectionError(ConnectionError.Reason.AUTH)
                        )
                    )
                } else if (it is HttpException && it.code() == 403) {
                    // A 403 carries an OTP error body. It is parsed with Gson, and a parse failure
                    // or a missing or non-numeric field gives 0 for both attempts-left and
                    // retry-after.
                    val responseString = it.response()?.errorBody()?.string()
                    Timber.w("error string = $responseString")
                    val error: OTPError? = try {
                        Gson().fromJson(responseString, OTPError::class.java)
                    } catch (e: Exception) {
                        null
                    }
                    _state.value = state.value?.copy(
                        cloudLoading = Loading.Error(
                            throwable = ConnectionError(ConnectionError.Reason.OTP)
                        ),
                        otpLoginAttemptsLeft = error?.values?.otpLoginAttemptsLeft?.toIntOrNull() ?: 0,
                        otpLoginRetryAfterSec = error?.values?.otpLoginRetryAfterSec?.toIntOrNull() ?: 0
                    )
                } else if (it is IAxxonCloudClient.User.OtpRequestException) {
                    // The server asked for a second factor. Providers are collected in the order
                    // Email then Microsoft and the first becomes active; with no known provider
                    // the method stays None. The method and username are stored in prefs so the
                    // OTP step can resume later.
                    Timber.w("cloud login OTP request")
                    val methods = mutableListOf<OtpMethod>()
                    val response = it.loginResponse
                    if (response.hasEmailOtpProvider()) methods.add(OtpMethod.Email)
                    if (response.hasMicrosoftOtpProvider()) methods.add(OtpMethod.Microsoft)
                    val method = methods.firstOrNull() ?: OtpMethod.None
                    prefs.otpRequestIndex = method.ordinal
                    prefs.cloudUsername = username
                    _state.value = state.value?.copy(
                        userCloud = username,
                        cloudLoading = Loading.Idle,
                        otpMethod = method,
                        otpMethods = methods
                    )
                } else {
                    Timber.e(it, "cloud login error")
                    _state.value = state.value?.copy(
                        cloudLoading = Loading.Error(
                            throwable = ConnectionError(ConnectionError.Reason.OTHER)
                        )
                    )
                }
            }
            .onEach {
                // Only successful responses reach this point, because failures were thrown and
                // handled in catch; the credentials and code are cleared so they do not stay in
                // state.
                Timber.i("login success: ${it.loginProvider}")
                App.backstack?.newRoot(NavTarget.Profile(true))
                _state.value = state.value?.copy(
                    userCloud = "",
                    paswCloud = "",
                    cloudLoading = Loading.Success(),
                    otpCode = "",
                    otpMethod = OtpMethod.None,
                )
            }
            .launchIn(viewModelScope)
    }

    /**
     * Checks run in order: URL, unique name, non-empty password, then connect, check licences,
     * store and navigate. The first failing step throws, and catch turns that into the
     * directLoading error. isDemo only changes the analytics event.
     */
    private fun loginDirect(isDemo: Boolean = false) {
        connection = flow {
            var s: String? = state.value?.urlDirect?.trim()
            if (s == null || !s.startsWith("http")) {
                s = "http://$s"
            }
            val url = s.toHttpUrlOrNull()
            if (url == null) {
                Timber.i("Invalid server url: $s")
                throw ConnectionError(ConnectionError.Reason.HOST)
            } else {
                emit(url)
            }
        }
            .onEach {
                // Names must be unique among stored direct servers; empty names are never
                // compared, so several unnamed servers can coexist.
                db.servers().getDirects()
                    .forEach { server ->
                        if (server.name.isNotEmpty()) {
                            if (server.name == state.value?.nameDirect) {
                                Timber.e("Direct connection name is busy: ${state.value?.nameDirect}")
                                throw ConnectionError(ConnectionError.Reason.NAME)
                            }
                        }
                    }
            }
            .onEach {
                // Only the password is required here; the user name may be empty.
                if (state.value?.paswDirect?.isEmpty() == true) {
                    Timber.e("Direct connection password is empty")
                    throw ConnectionError(ConnectionError.Reason.PASSW_EMPTY)
                }
            }
            .map { url ->
                Timber.i("Start direct connection, host: ${url.host},port: ${url.port},username: ${url.username},use_tls: ${url.isHttps}")
                // Building the client and requesting the version and time is the actual connection
                // test. An authorisation error from the builder becomes Reason.AUTH; every other
                // exception is rethrown and ends up as Reason.OTHER in catch.
                try {
                    val client = clientBuilder.build(
                        url.host,
                        url.port.toLong(),
                        state.value?.userDirect.orEmpty(),
                        state.value?.paswDirect.orEmpty(),
                        url.isHttps
                    )
                    val version = client.requestVersion()
                    Timber.i("version: ${version.major}.${version.minor}.${version.patch}+${version.hotfix}")
                    DirectConnection(client, version.checkLicense(), client.requestTime())
                } catch (e: Exception) {
                    Timber.e(e, "error on direct connection")
                    when ((e as? IClientBuilder.AxxonClientException)?.error) {
                        IClientBuilder.AxAPIException.AxAUTHORIZATION -> throw ConnectionError(ConnectionError.Reason.AUTH)
                        else -> throw e
                    }
                }
            }
            .onEach {
                // Licence restrictions are only logged; their content never stops the login.
                Timber.i("check licenses")
                it.client.requestLicenseRestrictions()
                    ?.forEach { statusResponse ->
                        Timber.i("license status: (status: ${statusResponse.status}, ${statusResponse.licenseRestrictionType}")
                    }
            }
            .map { (client, license, time) ->
                Prefs.SERVER(state.value?.nameDirect, state.value?.userDirect, state.value?.paswDirect, license, time,
                    client.server.url.toString(), client.server.kind)
            }
            .map { server ->
                val id = db.servers().put(server)
                analytics.directLogin(isDemo)
                id
            }
            .flowOn(Dispatchers.IO)
            .onStart {
                // onStart sits after flowOn, so the progress state is set on viewModelScope's main
                // dispatcher before any validation runs.
                _state.value = state.value?.copy(directLoading = Loading.Progress())
            }
            .catch {
                Timber.e(it, "direct connection failed")
                // Errors are reduced to a ConnectionError so the UI always gets a reason; anything
                // else becomes Reason.OTHER.
                val error = if (it is ConnectionError) {
                    Timber.e(it, "\treason: ${it.reason}")
                    it
                } else {
                    ConnectionError(ConnectionError.Reason.OTHER)
                }
                _state.value = state.value?.copy(directLoading = Loading.Error(throwable = error))
            }
            .onEach {
                // Choosing a direct server sets the cloud account id to -1, the mirror of the
                // cloud path, which sets serverId to -1.
                prefs.serverId = it
                prefs.cloudAccountId = -1L
                App.backstack?.newRoot(NavTarget.Profile(true))
                _state.value = state.value?.copy(
                    urlDirect = "",
                    userDirect = "",
                    paswDirect = "",
                    nameDirect = "",
                    directLoading = Loading.Success()
                )
            }
            .launchIn(viewModelScope)
    }

    /**
     * Empty or unchanged URLs are skipped, so prefs and the client are written only when the cloud
     * URL really changes.
     */
    private fun saveCloudUrl(url: String) {
        if (url.isNotEmpty() && cloudClient.url != url) {
            prefs.cloudUrl = url
            cloudClient.url = url
        }
    }

    fun cancelLoading() {
        // Cancelling the collecting job stops any step that has not run yet, and both loading
        // states return to Idle.
        connection.cancel()
        _state.value = state.value?.copy(
            cloudLoading = Loading.Idle,
            directLoading = Loading.Idle,
        )
    }

    fun login() {
        // TV and null types do nothing here; in TV mode connection data arrives through
        // startServices instead.
        when (state.value?.currentLoginType) {
            LoginType.CLOUD -> loginCloud()
            LoginType.LOCAL -> loginDirect()
            else -> {}
        }
    }

    /**
     * Applies the same scheme normalisation as loginCloud, but the URL is not trimmed. The Google
     * token and account id go out as LoginDataGp, the account email becomes the username, and the
     * photo URL is stored on success.
     */
    fun loginCloudWithGoogle(account: GoogleSignInAccount, token: String?) {
        var cloudUrl = state.value?.urlCloud
        if (cloudUrl?.startsWith("http") != true) {
            cloudUrl = "https://" + (state.value?.urlCloud ?: "")
        }
        val request = cloudUrl?.toHttpUrlOrNull()
        if (request == null) {
            viewModelScope.launch(Dispatchers.Main) {
                _state.value = state.value?.copy(
                    cloudLoading = Loading.Error(
                        throwable = ConnectionError(ConnectionError.Reason.HOST)
                    )
                )
            }
            return
        }
        saveCloudUrl(request.toString())
        val loginDataGp = LoginDataGp().apply {
            accessToken = token
            clientId = account.id
        }
        val flow = flow {
            val user = cloudClient.user()
            emit(user.loginGp(loginDataGp))
        }
            .onEach {
                Timber.i("google login response, success: ${it.isSuccess}")
            }
        loginCloudInternal(flow, account.email.orEmpty(), account.photoUrl?.toString().orEmpty())
    }

    fun loginDemo(login: Login) {
        _state.value = state.value?.copy(currentLoginType = LoginType.LOCAL)
        analytics.uiAction("Login", "demo")
        login.url.toHttpUrlOrNull()?.let {
            setUrlDirect(it.newBuilder().username("").password("").fragment("").toString())
            setUserDirect(it.username)
            setPaswDirect(it.password)
            setNameDirect(login.hint)
            loginDirect(true)
        }
    }

    /**
     * Every field setter also resets its path's loading state to Idle, so an old error disappears
     * as soon as the user edits.
     */
    fun setCloudUrl(value: String) {
        _state.value = state.value?.copy(urlCloud = value, cloudLoading = Loading.Idle)
    }

    fun setLoginType(loginType: LoginType) {
        _state.value = state.value?.copy(currentLoginType = loginType)
    }

    fun setNameDirect(value: String) {
        _state.value = state.value?.copy(nameDirect = value, directLoading = Loading.Idle)
    }

    /**
     * Input is trimmed and cut to at most six characters, so " 1234567 " becomes 123456. An
     * unchanged value returns early, so the automatic login fires once per new code, and only when
     * the code matches Cloud.OTP_FORMAT.
     */
    fun setOtpCode(value: String) {
        val trimmed = value.trim()
        val s = trimmed.substring(0, trimmed.length.coerceAtMost(6))
        if (state.value?.otpCode == s) return
        _state.value = state.value?.copy(otpCode = s)
        if (Cloud.OTP_FORMAT.toRegex().matches(s)) login()
    }

    /**
     * Changing the method clears the code and attempt counters and persists the choice so a later
     * start reopens the same method.
     */
    fun setOtpMethod(otpMethod: OtpMethod) {
        _state.value = state.value?.copy(
            cloudLoading = Loading.Idle,
            otpCode = "",
            otpMethod = otpMethod,
            otpLoginAttemptsLeft = 0,
            otpLoginRetryAfterSec = 0
        )
        prefs.otpRequestIndex = otpMethod.ordinal
    }

    fun setPaswCloud(value: String) {
        _state.value = state.value?.copy(paswCloud = value, cloudLoading = Loading.Idle)
    }

    fun setPaswDirect(value: String) {
        _state.value = state.value?.copy(paswDirect = value, directLoading = Loading.Idle)
    }

    fun setUrlDirect(value: String) {
        _state.value = state.value?.copy(urlDirect = value, directLoading = Loading.Idle)
    }

    fun setUserCloud(value: String) {
        _state.value = state.value?.copy(userCloud = value, cloudLoading = Loading.Idle)
    }

    fun setUserDirect(value: String) {
        _state.value = state.value?.copy(userDirect = value, directLoading = Loading.Idle)
    }

    /**
     * Runs only in TV mode. A free port is found by binding a ServerSocket to port 0 and closing
     * it. That port is advertised through nsdManager, and the HTTP server listens on the next
     * number, so 40000 advertised means 40001 served. Any earlier server is stopped first.
     */
    fun startServices() {
        if (!prefs.tvMode) return
        Timber.i("feix start services to receive connection data")
        val s = ServerSocket(0)
        var port: Int = s.use { it.localPort }
        nsdManager.serve(port)
        myHttpServer?.stop()
        // Connection data pushed from the paired mobile app
        myHttpServer = MyHttpServer(++port) { data ->
            val cloud = data.cloud
            val local = data.local
            // Cloud data wins when both kinds are present. Either kind is stored, made current in
            // prefs and followed by navigation to the profile; cloud data also repoints the shared
            // client's URL and token storage.
            if (cloud != null) {
                Timber.i("received CLOUD connection from mobile app: $cloud")
                val id = db.accounts().put(cloud)
                cloudClient.url = cloud.url
                cloudClient.tokenStorage = DBTokenStorageCloud(db.accounts(), id)
                prefs.cloudAccountId = id
                prefs.serverId = -1
                analytics.cloudLogin(cloud.loginProvider)
                App.backstack?.newRoot(NavTarget.Profile(true))
            } else if (local != null) {
                Timber.i("received LOCAL connection from mobile app: $local")
                val id = db.servers().put(local)
                prefs.serverId = id
                App.backstack?.newRoot(NavTarget.Profile(true))
            } else {
                Timber.e("error receive connection data: $data")
            }
        }
            .apply { start() }
    }

    /**
     * Stops advertising and the HTTP server; myHttpServer keeps its reference, so a later
     * startServices stops it again before replacing it.
     */
    fun stopServices() {
        nsdManager.stopService()
        myHttpServer?.stop()
    }

}
