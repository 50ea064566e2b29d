/*
 * Builds the login screen. LoginView gets the LoginModel from the app component, observes its
 * LoginViewState, and lays out LoginBoxContent under an optional toolbar. The forms below are
 * ServerLogin for a direct server, CloudLogin, which switches among the plain, emailed-code and
 * app-code forms by otpMethod, and TvLogin, which lists pairing steps while the model's services
 * run. Every field writes back through a model setter and every button calls a model method, so
 * the model holds what is typed. The composables keep only local UI state such as password
 * visibility and the retry countdown.
 */
package com.pelrafen.an4.ui.login

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrafen.an4.App
import com.pelrafen.an4.BuildConfig
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.main.DividerWithText
import com.pelrafen.an4.ui.utils.descryption
import com.pelrafen.an4.ui.utils.theme.AxxonTheme
import com.pelrafen.api.util.ConnectionError
import com.pelrafen.model.Server
import com.pelrafen.api.util.StringUtils
import com.pelrafen.utils.ui.Dialog1
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.RichTextField
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.squareup.phrase.Phrase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.time.Duration.Companion.seconds

/**
 * canGoBack decides only whether the top bar, with its title and back button, is drawn. When it is
 * false the Scaffold has no toolbar and nothing else on the screen changes.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter", "UnusedMaterial3ScaffoldPaddingParameter")
@Composable
fun LoginView(
    canGoBack: Boolean
) {
    // The view model comes from the app's component, not from reflection. viewModel() caches it
    // per ViewModelStoreOwner, so create runs only when the store has no instance yet. The cast is
    // unchecked, so this factory must only be used for LoginModel.
    val model: LoginModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return App.component.loginViewModel() as T
        }
    })

    // Until the LiveData emits, the screen renders a default LoginViewState.
    val state = model.state.observeAsState(LoginViewState()).value
    // Read here in composition, because the scan callback below runs outside composition and could
    // not read LocalHapticFeedback itself. The long-press vibration confirms every scan result,
    // even one that then fails to parse.
    val feedback = LocalHapticFeedback.current
    // The QR payload is parsed into a Server before any field is written. If createLocal throws,
    // the form is left as it was and only a log entry is made. Login starts only after URL, user
    // and password are all filled from the code.
    val barcodeLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        feedback.performHapticFeedback(HapticFeedbackType.LongPress)

        Timber.d("scanned qr: \n" + result.contents)
        try {
            val server = Server.createLocal(-1L, result.contents)
            model.setUrlDirect(server.url.toString())
            model.setUserDirect(server.username)
            model.setPaswDirect(server.password)
            model.login()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    // The Scaffold hands its content padding to the box below. The box applies it after its
    // background, so the form starts under the toolbar while the background still fills the whole
    // screen.
    Scaffold(
        topBar = {
            if (canGoBack) {
                Toolbar(stringResource(R.string.login), navigationIcon = LoginBackButton)
            }
        },
    ) {
        // BoxWithConstraints gives its content a scope that knows the available width and height,
        // and that scope is passed to Content as an explicit argument.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(it)
        ) {
            // The newer body: the login type chooser over the form of the chosen type.
            LoginBoxContent(state, model, barcodeLauncher).Content(this)
        }
    }
    // Drawn after the Scaffold so it sits on top of the form. The no-op clickable takes every
    // touch, so the fields beneath cannot be used while either the direct or the cloud login is in
    // progress. Cancelling calls cancelLoading.
    AnimatedVisibility(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.9f))
            .clickable(onClick = {}),
        visible = state.directLoading is Loading.Progress || state.cloudLoading is Loading.Progress,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Loading(stringResource(R.string.please_wait)) { model.cancelLoading() }
    }
}

/**
 * Direct server form. Every field shows its value from state and sends each edit to the matching
 * model setter, so the login button and the QR scan in LoginView act on the same model values.
 * This form reads failures only from directLoading, so a cloud error never marks these fields.
 */
@Composable
internal fun ServerLogin(
    model: LoginModel,
    state: LoginViewState,
    launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>
) {
    // Items are start-aligned and spaced by Margin.spacing; each button centres itself with its
    // own align modifier.
    Column(
        verticalArrangement = Arrangement.spacedBy(Margin.spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // The reason is non-null only when the direct login failed with a ConnectionError. It
        // decides which field is marked as an error: HOST marks the URL, PASSW_EMPTY and
        // PASSW_UNSUPPORTED mark the password, and NAME marks the name.
        val reason by rememberUpdatedState(
            (state.directLoading as? Loading.Error)
                ?.error
                ?.let { it as? ConnectionError }?.reason
        )

        RichTextField(
            value = state.urlDirect,
            onValueChange = { model.setUrlDirect(it) },
            label = stringResource(R.string.server_url),
            placeholder = "http://192.168.1.1",
            keyboardType = KeyboardType.Uri,
            isError = reason == ConnectionError.Reason.HOST,
        )

        // No isError is passed, so no failure reason ever marks the user name.
        RichTextField(
            value = state.userDirect,
            onValueChange = { model.setUserDirect(it) },
            label = stringResource(R.string.username),
            placeholder = stringResource(R.string.username),
            keyboardType = KeyboardType.Text,
        )

        // Local to ServerLogin and kept across recompositions; the password starts hidden again
        // whenever the form re-enters composition.
        var passwordVisible by remember { mutableStateOf(false) }

        // The keyboard's done action calls login directly, so it skips the non-empty check that
        // enables the login button below; with an empty URL the request still reaches the model.
        RichTextField(
            value = state.paswDirect,
            onValueChange = { model.setPaswDirect(it) },
            onDone = { model.login() },
            label = stringResource(R.string.password),
            keyboardType = KeyboardType.Password,
            trailing = {
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    Icon(
                        imageVector = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = null
                    )
                }
            },
            isPasswordVisible = passwordVisible,
            isError = reason == ConnectionError.Reason.PASSW_EMPTY
                    || reason == ConnectionError.Reason.PASSW_UNSUPPORTED,
        )

        // The optional name still gets an error mark when the reason is NAME.
        RichTextField(
            value = state.nameDirect,
            onValueChange = { model.setNameDirect(it) },
            label = "${stringResource(R.string.server_name)} (${stringResource(R.string.optional)})",
            keyboardType = KeyboardType.Text,
            isError = reason == ConnectionError.Reason.NAME,
        )

        // The server name is optional, so only URL, user and password must be non-empty to enable
        // login.
        Button(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth()
                .height(Size.ms),
            onClick = { model.login() },
            shape = MaterialTheme.shapes.medium,
            enabled = state.urlDirect.isNotEmpty()
                    && state.userDirect.isNotEmpty()
                    && state.paswDirect.isNotEmpty(),
        ) {
            Text(stringResource(R.string.login))
        }

        // Shows the direct login's failure text under the button; a failure with the OTP reason is
        // never shown by this view.
        LoginErrorView(state.directLoading)

        // Separates the manual form from the demo and QR shortcuts below it.
        DividerWithText(Modifier, R.string.or)

        // One button per demo login offered by the state. An empty list shows none.
        state.demoLogins.forEach {
            // Each Login in demoLogins gets its own outlined button labelled with its hint. The
            // whole entry is handed to loginDemo, not the values in the form fields.
            OutlinedButton(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .fillMaxWidth()
                    .height(Size.ms),
                shape = MaterialTheme.shapes.medium,
                onClick = { model.loginDemo(it) }
            ) {
                Text(text = it.hint, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // The QR scan button is offered only on API 24 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            OutlinedButton(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .fillMaxWidth()
                    .height(Size.ms),
                shape = MaterialTheme.shapes.medium,
                onClick = {
                    launcher.launch(ScanOptions().apply {
                        // No beep, rotation allowed, and an empty prompt, so the scanner shows no
                        // instruction text.
                        setBeepEnabled(false)
                        setOrientationLocked(false)
                        setPrompt("")
                    })
                }
            ) {
                Text(text = stringResource(R.string.scan_qr_code))
            }
        }

        // The debug credentials panel exists only in debug builds.
        if (BuildConfig.DEBUG) {
            DebugViewDirect(model, state)
        }
    }
}

/**
 * Cloud login wrapper. AnimatedContent keeps the old form composed while it fades out, so during a
 * switch both forms exist at once. Each form reads the model's state itself; only the error text
 * and the debug panel here use the state passed in.
 */
@Composable
internal fun CloudLogin(
    model: LoginModel,
    state: LoginViewState
) {
    // otpMethod picks the form. None is the plain email and password login, and Email and
    // Microsoft ask for a one-time code. The error view and debug panel are shared below every
    // form.
    AnimatedContent(
        targetState = state.otpMethod,
        transitionSpec = {
            fadeIn().togetherWith(fadeOut())
        },
    ) { request ->
        Column(
            verticalArrangement = Arrangement.spacedBy(Margin.spacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // The when covers all three OtpMethod values. A new value needs a branch here, because
            // Kotlin rejects a when over an enum subject that leaves a value out.
            when (request) {
                // The cloud form is drawn from the model's own observed state, so it does not
                // depend on the state passed in here.
                OtpMethod.None -> CloudLoginStrait(
                    model = model,
                )

                OtpMethod.Email -> CloudLoginOtpEmail(
                    model = model,
                )

                OtpMethod.Microsoft -> CloudLoginOtpMicrosoft(
                    model = model,
                )
            }
            // Shows cloud failures only; a failure with the OTP reason is left to the code field's
            // error mark.
            LoginErrorView(state.cloudLoading)

            // The debug credentials panel exists only in debug builds.
            if (BuildConfig.DEBUG) {
                DebugViewCloud(model, state)
            }
        }
    }
}

/**
 * Plain cloud form: the server URL, email and password, a login button enabled only when all three
 * are filled, and a Google sign-in button below a divider when googleAvailable is set.
 */
@Composable
private fun ColumnScope.CloudLoginStrait(
    model: LoginModel,
) {
    // Observes the same LiveData as LoginView and starts from the same default LoginViewState.
    val state = model.state.observeAsState(LoginViewState()).value
    // Taken from cloudLoading, not directLoading, so a failed direct login never marks a cloud
    // field; only the URL field reads it.
    val reason by rememberUpdatedState(
        (state.cloudLoading as? Loading.Error)
            ?.error
            ?.let { it as? ConnectionError }?.reason
    )

    // The cloud URL is marked as an error only for a HOST reason.
    RichTextField(
        value = state.urlCloud,
        onValueChange = { model.setCloudUrl(it) },
        label = stringResource(R.string.cloud_server_url),
        keyboardType = KeyboardType.Uri,
        isError = reason == ConnectionError.Reason.HOST,
    )

    // No isError is passed, so no failure reason marks the email.
    RichTextField(
        value = state.userCloud,
        onValueChange = { model.setUserCloud(it) },
        label = stringResource(R.string.email),
        placeholder = stringResource(R.string.email_hint),
        keyboardType = KeyboardType.Email,
    )

    // Separate from the direct form's toggle; each form keeps its own, and each starts hidden.
    var passwordVisible by remember { mutableStateOf(false) }

    // As in the direct form, done calls login without the non-empty check that the login button
    // applies.
    RichTextField(
        value = state.paswCloud,
        onValueChange = { model.setPaswCloud(it) },
        onDone = { model.login() },
        label = stringResource(R.string.password),
        keyboardType = KeyboardType.Password,
        trailing = {
            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                Icon(
                    imageVector = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = null
                )
            }
        },
        isPasswordVisible = passwordVisible,
    )

    // Enabled only when URL, email and password are all non-empty; the Google button below has no
    // such check.
    Button(
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .fillMaxWidth()
            .height(Size.ms),
        onClick = { model.login() },
        shape = MaterialTheme.shapes.medium,
        enabled = state.urlCloud.isNotEmpty()
                && state.userCloud.isNotEmpty()
                && state.paswCloud.isNotEmpty()
    ) {
        Text(stringResource(R.string.login))
    }

    // The Google sign-in block, including its launcher, exists only while the state enables it.
    if (state.googleAvailable) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()

        val launcher = rememberLauncherForActivityResult(
            contract = AuthResultContract(),
        ) { task ->
            try {
                // getResult throws ApiException when sign-in failed. A null task or a null account
                // is logged the same way as a failure.
                val account = task?.getResult(ApiException::class.java)
                if (account == null) {
                    Timber.e("Google sign in failed")
                } else {
                    Timber.i("login with google: email=${account.email}, displayName=${account.displayName}")
                    // Runs on the IO dispatcher in this composition's scope, so the token login is
                    // cancelled if the form leaves composition before it ends. context and model
                    // come from the composition that registered the launcher.
                    scope.launch(Dispatchers.IO) {
                        context.loginCloudWithGoogleToken(account, model)
                    }
                }
            } catch (e: ApiException) {
                Timber.e(e, "Google sign in failed")
            }
        }

        DividerWithText(Modifier, R.string.or)

        // A tap first signs the client out and opens the picker only once that has finished, so
        // the last account is not reused silently and the user picks an account every time.
        Button(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .height(Size.ms)
                .fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.onBackground),
            onClick = {
                getGoogleSignInClient(context).signOut().addOnCompleteListener {
                    // This value is only the input handed to AuthResultContract.
                    launcher.launch(9001)
                }
            }
        ) {
            Text(text = stringResource(R.string.auth_google))
        }
    }
}

/**
 * Form for a code sent by email. It holds a code field shown as typed with paste or clear, the
 * attempts left, the wait before another code, a switch to the app code when the server allows it,
 * and a way back. It has no submit button and only stores the code through setOtpCode.
 */
@Composable
private fun ColumnScope.CloudLoginOtpEmail(
    model: LoginModel,
) {
    val state = model.state.observeAsState(LoginViewState()).value
    // Only the OTP reason is read here, to mark the code field.
    val reason by rememberUpdatedState(
        (state.cloudLoading as? Loading.Error)
            ?.error
            ?.let { it as? ConnectionError }?.reason
    )

    Text(
        text = stringResource(R.string.otp_hint_email),
        color = MaterialTheme.colorScheme.onBackground,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )

    // Read during composition so that the paste handler, which runs later on a tap, can use it.
    val clipboardManager = LocalClipboardManager.current

    // isPasswordVisible is always true here, so the code is shown as typed.
    RichTextField(
        value = state.otpCode,
        onValueChange = { model.setOtpCode(it) },
        label = stringResource(R.string.otp_code),
        placeholder = "--- ---",
        keyboardType = KeyboardType.Number,
        trailing = {
            TextButton(
                onClick = {
                    if (state.otpCode.isEmpty()) {
                        // Paste takes every match of Cloud.OTP_FORMAT in the clipboard text and
                        // joins them with single spaces. Two matches "A" and "B" give "A B". If
                        // nothing matches, otpCode becomes empty. If the clipboard has no text,
                        // nothing changes.
                        clipboardManager.getText()
                            ?.let { value ->
                                val regex = Cloud.OTP_FORMAT.toRegex()
                                // For example, clipboard text "codes 123456 and 654321" stores
                                // "123456 654321", and "1234567" stores "123456", because the
                                // pattern has no anchors and matches do not overlap.
                                regex.findAll(value.text)
                                    .map { it.value }
                                    .joinToString(" ")
                                    .let { model.setOtpCode(it) }
                            }
                    } else model.setOtpCode("")
                },
            ) {
                // The label uses the same emptiness test as the click, so it reads Paste while the
                // field is empty and Clear once it holds anything.
                Text(
                    text = if (state.otpCode.isEmpty()) {
                        stringResource(R.string.paste)
                    } else {
                        stringResource(R.string.clear)
                    }
                )
            }
        },
        isPasswordVisible = true,
        isError = reason == ConnectionError.Reason.OTP,
    )

    // Local seconds left before a new code may be requested. It is driven by the effect below.
    var timer by remember { mutableIntStateOf(0) }

    // Restarts whenever otpLoginRetryAfterSec changes and counts down one second per tick. For
    // example, 90 shows 90, 89 … 1 and then hides at 0. A zero or negative value skips the loop
    // and keeps the message hidden. A repeat of the same value does not change the key, so it does
    // not restart the countdown.
    LaunchedEffect(key1 = state.otpLoginRetryAfterSec) {
        // Read from the state again on each key change, so a countdown still running is dropped
        // and starts over from the new value.
        timer = state.otpLoginRetryAfterSec
        while (timer > 0) {
            val delay = 1
            // The wait and the step are both 1 second, so 90 reaches 0 after about 90 seconds,
            // plus any delay in resuming.
            delay(delay.seconds)
            timer -= delay
        }
    }

    // Captured here because the remember calculations below may not read composition locals.
    val context = LocalContext.current

    // Shown for any count above zero; 0 or a negative count hides the text.
    AnimatedVisibility(
        visible = state.otpLoginAttemptsLeft > 0,
    ) {
        Text(
            text = remember(state.otpLoginAttemptsLeft) {
                // Rebuilt only when the count changes. The number fills the attempts placeholder,
                // and putOptional leaves the pattern as it is if that placeholder is absent.
                Phrase.from(context, R.string.otp_attempts_left_pattern)
                    .putOptional("attempts", state.otpLoginAttemptsLeft)
                    .format().toString()
            },
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    // Keyed only on timer, so the text disappears when the countdown reaches 0.
    AnimatedVisibility(
        visible = timer > 0
    ) {
        Text(
            text = remember(timer) {
                // Keyed on timer, so the text is rebuilt once a second;
                // StringUtils.formatSecondsToHHMMSS turns the seconds left into the time
                // placeholder.
                Phrase.from(context, R.string.otp_limit_reached_pattern)
                    .putOptional("time", StringUtils.formatSecondsToHHMMSS(context, timer))
                    .format().toString()
            },
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    // The switch to the Microsoft code is offered only when the server lists that method.
    if (state.otpMethods.contains(OtpMethod.Microsoft)) {
        DividerWithText(Modifier, R.string.or)

        OutlinedButton(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth()
                .height(Size.ms),
            shape = MaterialTheme.shapes.medium,
            onClick = { model.setOtpMethod(OtpMethod.Microsoft) }
        ) {
            Text(text = stringResource(R.string.otp_enter_code_from_authenticator_microsoft))
        }
    }

    // Returning to the plain login clears the OTP mode through the model.
    TextButton(
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .fillMaxWidth()
            .height(Size.ms),
        shape = MaterialTheme.shapes.medium,
        onClick = { model.setOtpMethod(OtpMethod.None) }
    ) {
        Text(
            text = stringResource(R.string.otp_return_to_login),
            textDecoration = TextDecoration.Underline
        )
    }
}

/**
 * App-code form. It repeats the email form's code field with paste and clear, the attempts text
 * and the countdown. It adds a button that opens the authenticator app and offers the emailed code
 * only when the server lists it.
 */
@Composable
private fun ColumnScope.CloudLoginOtpMicrosoft(
    model: LoginModel,
) {
    val state = model.state.observeAsState(LoginViewState()).value
    // As in the email form, only the OTP reason is used, to mark the code field.
    val reason by rememberUpdatedState(
        (state.cloudLoading as? Loading.Error)
            ?.error
            ?.let { it as? ConnectionError }?.reason
    )

    Text(
        text = stringResource(R.string.otp_hint_microsoft),
        color = MaterialTheme.colorScheme.onBackground,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )

    val clipboardManager = LocalClipboardManager.current

    RichTextField(
        value = state.otpCode,
        onValueChange = { model.setOtpCode(it) },
        label = stringResource(R.string.otp_code),
        placeholder = "--- ---",
        keyboardType = KeyboardType.Number,
        trailing = {
            TextButton(
                onClick = {
                    if (state.otpCode.isEmpty()) {
                        // Same paste rule as the email OTP view: all OTP_FORMAT matches joined by
                        // spaces, empty when none match, no change when the clipboard holds no
                        // text.
                        clipboardManager.getText()
                            ?.let { value ->
                                val regex = Cloud.OTP_FORMAT.toRegex()
                                // Same pattern search as the email form: two six-digit codes in
                                // the clipboard end up joined by one space.
                                regex.findAll(value.text)
                                    .map { it.value }
                                    .joinToString(" ")
                                    .let { model.setOtpCode(it) }
                            }
                    } else model.setOtpCode("")
                },
            ) {
                Text(
                    text = if (state.otpCode.isEmpty()) {
                        stringResource(R.string.paste)
                    } else {
                        stringResource(R.string.clear)
                    }
                )
            }
        },
        isPasswordVisible = true,
        isError = reason == ConnectionError.Reason.OTP
    )

    // Each form has its own timer, so switching between the code forms starts a new countdown from
    // the current otpLoginRetryAfterSec rather than continuing the old one.
    var timer by remember { mutableIntStateOf(0) }

    // Same countdown as the email OTP view: restarted by a new otpLoginRetryAfterSec value and
    // stepped down by 1 each second until it reaches 0.
    LaunchedEffect(key1 = state.otpLoginRetryAfterSec) {
        timer = state.otpLoginRetryAfterSec
        while (timer > 0) {
            val delay = 1
            delay(delay.seconds)
            timer -= delay
        }
    }

    val context = LocalContext.current

    AnimatedVisibility(
        visible = state.otpLoginAttemptsLeft > 0
    ) {
        Text(
            text = remember(state.otpLoginAttemptsLeft) {
                // Like the email form, the attempts text and the countdown text are each rebuilt
                // only when their own key changes.
                Phrase.from(context, R.string.otp_attempts_left_pattern)
                    .putOptional("attempts", state.otpLoginAttemptsLeft)
                    .format().toString()
            },
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    AnimatedVisibility(
        visible = timer > 0
    ) {
        Text(
            text = remember(timer) {
                Phrase.from(context, R.string.otp_limit_reached_pattern)
                    .putOptional("time", StringUtils.formatSecondsToHHMMSS(context, timer))
                    .format().toString()
            },
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    // Only opens the authenticator app; nothing comes back to this screen, so the code must still
    // reach otpCode through the field above.
    Button(
        modifier = Modifier
            .fillMaxWidth()
            .height(Size.ms),
        shape = MaterialTheme.shapes.medium,
        onClick = {
            try {
                // When no installed app handles this URI, ActivityNotFoundException is caught and
                // the tap does nothing.
                openMicrosoftAuthenticatorApp(context)
            } catch (e: ActivityNotFoundException) {
            }
        },
        contentPadding = PaddingValues(0.dp)
    ) {
        Text(text = stringResource(R.string.otp_open_microsoft))
    }

    // The switch to the email code is offered only when the server lists that method.
    if (state.otpMethods.contains(OtpMethod.Email)) {
        DividerWithText(Modifier, R.string.or)

        OutlinedButton(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth()
                .height(Size.ms),
            shape = MaterialTheme.shapes.medium,
            onClick = { model.setOtpMethod(OtpMethod.Email) }
        ) {
            Text(text = stringResource(R.string.otp_enter_code_from_authenticator_email))
        }
    }

    // Leaves OTP mode the same way as the email form, through setOtpMethod with None.
    TextButton(
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .fillMaxWidth()
            .height(Size.ms),
        shape = MaterialTheme.shapes.medium,
        onClick = { model.setOtpMethod(OtpMethod.None) }
    ) {
        Text(stringResource(R.string.otp_return_to_login), textDecoration = TextDecoration.Underline)
    }
}

/**
 * Failure text shared by the direct and cloud forms. It reads only the Loading passed in, so each
 * form shows just its own failure.
 */
@Composable
private fun LoginErrorView(loading: Loading) {
    // Only ConnectionError failures produce a message here. Any other error type leaves the text
    // hidden.
    val error = (loading as? Loading.Error)
        ?.error
        ?.let { it as? ConnectionError }
    // Falls back to the generic error string when there is no mapped description. A 0 result from
    // descryption renders as empty text.
    val textId = error?.let { descryption(it) } ?: R.string.error
    // Hidden for OTP failures as well, because the code fields mark those themselves. For example,
    // reason HOST shows its mapped text, while reason OTP or an error that is not a
    // ConnectionError shows nothing.
    AnimatedVisibility(
        modifier = Modifier
            .fillMaxWidth(),
        visible = error != null && error.reason != ConnectionError.Reason.OTP,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Text(
            modifier = Modifier
                .fillMaxWidth(),
            text = if (textId != 0) stringResource(id = textId) else "",
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center
        )
    }
}


@Preview
@Composable
private fun test() {
    AxxonTheme {
    }
}

/**
 * Requests the email scope on top of the default sign-in, so the account's email is available
 * after sign-in.
 */
private fun getGoogleSignInClient(context: Context): GoogleSignInClient {
    // A new client is built on each call with the same options, so the sign-out in the click
    // handler and the picker intent of AuthResultContract use matching settings.
    val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .build()
    return GoogleSignIn.getClient(context, gso)
}

/** Google's account picker: its result is the signed-in account (or the failure) as a task. */
class AuthResultContract : ActivityResultContract<Int, Task<GoogleSignInAccount>?>() {
    /**
     * The Int input is never read; every launch gets the same sign-in intent from a newly built
     * client.
     */
    override fun createIntent(context: Context, input: Int): Intent = getGoogleSignInClient(context).signInIntent

    /**
     * resultCode is ignored; success or failure travels in the returned task and shows when the
     * caller calls getResult.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Task<GoogleSignInAccount>? =
        GoogleSignIn.getSignedInAccountFromIntent(intent)
}

/**
 * Tries the named activity's icon first, then the package's app icon. Returns null when the
 * package cannot be found.
 */
private fun getIcon(context: Context, packageName: String, className: String): Drawable? {
    return try {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.setClassName(packageName, className)
        context.packageManager.getActivityIcon(intent)
    } catch (e: Exception) {
        try {
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}

/**
 * When the package has no launch intent, its store page opens instead. The market: scheme is tried
 * first, then the Play web page if no app handles market:. The web fallback is not guarded, so it
 * throws if nothing can open it either.
 */
private fun openApp(context: Context, packageName: String) {
    val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
    if (launchIntent == null) {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
        return
    }
    // The launcher category is added before starting the app's own launch intent.
    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
    context.startActivity(launchIntent)
}

/**
 * Throws ActivityNotFoundException when no app handles the scheme; its only caller in this file
 * catches that.
 */
private fun openMicrosoftAuthenticatorApp(context: Context) {
    context.startActivity(
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("microsoft-authenticator://activateMfa")
        )
    )
}

/**
 * Debug-only dialog for the three cloud fields, opened from a Credencials button under a debug
 * divider.
 */
@Composable
private fun DebugViewCloud(model: LoginModel, state: LoginViewState) {
    // The show flag is local to this composable, so the dialog closes when it leaves composition.
    val (show, setShow) = remember { mutableStateOf(false) }

    DividerWithText(Modifier.padding(top = Margin.spacing), R.string.debug)

    OutlinedButton(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        onClick = { setShow(true) }
    ) {
        Text(text = "Credencials")
    }

    if (show) {
        // Edits in the dialog write straight to the model, the same as the main cloud fields.
        Dialog1(
            { setShow(false) },
            "Credencials"
        ) {
            // The dialog fields bind to the same state values and setters as the main form, so
            // typing in either one updates both.
            Column(
                verticalArrangement = Arrangement.spacedBy(Margin.s)
            ) {
                RichTextField(
                    value = state.urlCloud,
                    onValueChange = { model.setCloudUrl(it) },
                    label = "url"
                )
                RichTextField(
                    value = state.userCloud,
                    onValueChange = { model.setUserCloud(it) },
                    label = "user"
                )
                RichTextField(
                    value = state.paswCloud,
                    onValueChange = { model.setPaswCloud(it) },
                    label = "password"
                )
            }
        }
    }
}

/**
 * Same debug dialog as the cloud one, for the four direct fields including the name. It has its
 * own show flag, so the two dialogs never affect each other.
 */
@Composable
private fun DebugViewDirect(model: LoginModel, state: LoginViewState) {
    val (show, setShow) = remember { mutableStateOf(false) }

    DividerWithText(Modifier.padding(top = Margin.spacing), R.string.debug)

    OutlinedButton(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        onClick = { setShow(true) }
    ) {
        Text(text = "Credencials")
    }

    if (show) {
        // Edits in the dialog write straight to the model, including the optional server name.
        Dialog1(
            { setShow(false) },
            "Credencials"
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Margin.s)
            ) {
                RichTextField(
                    value = state.urlDirect,
                    onValueChange = { model.setUrlDirect(it) },
                    label = "url"
                )
                RichTextField(
                    value = state.userDirect,
                    onValueChange = { model.setUserDirect(it) },
                    label = "user"
                )
                RichTextField(
                    value = state.paswDirect,
                    onValueChange = { model.setPaswDirect(it) },
                    label = "password"
                )
                RichTextField(
                    value = state.nameDirect,
                    onValueChange = { model.setNameDirect(it) },
                    label = "name"
                )
            }
        }
    }
}

/**
 * TV pairing screen. It keeps the model's services running while shown and lists four numbered
 * steps to follow in the mobile app; it has no fields or buttons of its own.
 */
@Composable
internal fun TvLogin(model: LoginModel) {
    // The Unit key means the services start once when this view enters composition and stop when
    // it leaves.
    DisposableEffect(key1 = Unit) {
        model.startServices()
        onDispose {
            model.stopServices()
        }
    }

    // Between the title and step 1 there are two Margin.l spacings plus the Margin.l spacer, three
    // Margin.l in all, against one between steps.
    Column(
        modifier = Modifier.padding(Size.t),
        verticalArrangement = Arrangement.spacedBy(Margin.l),
        horizontalAlignment = Alignment.Start,
    ) {
        val context = LocalContext.current

        // Built once per composition, because the app name does not change while this is shown.
        val title = remember {
            Phrase.from(context, R.string.signInUsingMobileApp)
                .putOptional("app_name", context.getString(R.string.app_name))
                .format()
                .toString()
        }

        // The title is centred, while the steps below stay start-aligned.
        Text(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            text = title,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.displayMedium,
            textAlign = TextAlign.Center,
        )

        Spacer(modifier = Modifier.size(Margin.l))

        // Numbered steps, with the number drawn inside a filled circle.
        OTALoginTextItem(1, stringResource(R.string.android_tv_login_1))

        // Steps 2 to 4 each fill one placeholder from another string resource. remember without
        // keys keeps each text for as long as TvLogin stays composed.
        OTALoginTextItem(2, remember {
            Phrase.from(context, R.string.openMobileApp)
                .putOptional("app_name", context.getString(R.string.app_name))
                .format()
                .toString()
        })

        OTALoginTextItem(3, remember {
            Phrase.from(context, R.string.open_profile_tab)
                .putOptional("profile", context.getString(R.string.profile))
                .format()
                .toString()
        })

        OTALoginTextItem(4, remember {
            Phrase.from(context, R.string.tap_authorise_androidtv_app)
                .putOptional("authorise_androidtv_app", context.getString(R.string.authorise_androidtv_app))
                .format()
                .toString()
        })
    }
}

/**
 * The number is drawn in the background colour on an onBackground circle of size Size.t, which
 * reverses the screen's colours.
 */
@Composable
private fun OTALoginTextItem(
    number: Int,
    text: String
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Margin.l),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(Size.t)
                .background(MaterialTheme.colorScheme.onBackground, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The digit is sized by a fixed 16 sp, not by a theme text style.
            Text(
                text = number.toString(),
                color = MaterialTheme.colorScheme.background,
                fontSize = 16.sp
            )
        }
        // Each step is limited to two lines, so longer text is cut off.
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 2,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
