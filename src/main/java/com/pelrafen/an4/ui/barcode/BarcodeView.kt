/*
 * Sends scanned codes to the current server and lists each scan together with how its sending
 * went. BarcodeModel holds the scans as its state, newest first: send adds a sending entry at once
 * and later replaces it with the outcome from a coroutine. Both screens are built on
 * BarcodeScreen, which owns the model, the tags field saved to prefs and the scan list.
 * BarcodeView scans one code per button press through the scanner activity, and ScanerView decodes
 * continuously from a camera preview embedded in the screen.
 */
package com.pelrafen.an4.ui.barcode

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewModelScope
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.ui.utils.currentClient
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.ListItemPro
import com.pelrafen.utils.ui.MultiplePermissions
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import kotlinx.coroutines.launch
import timber.log.Timber

/** A scanned code and how its sending went (a string: sending, sent, not sent, not taken by the server). */
data class Scan(val code: String, val status: Int)

/** Sends each scanned code, with the tags of prefs.barcodeTags, to the current server; the scans newest first. */
class BarcodeModel : ViewModelBase<List<Scan>>() {
    /**
     * The sending entry is added on the calling thread before the coroutine starts, so the row
     * appears while the request is still out.
     */
    fun send(code: String) {
        update(code, R.string.barcode_sending)
        viewModelScope.launch {
            // The try is an expression in which each branch yields a string resource id. Any
            // exception from the client or the send is logged as a warning and counts as not sent.
            val status = try {
                val barcode = currentClient().barcode()
                when {
                    barcode == null -> R.string.barcode_not_supported
                    // The tags are read from prefs when the code is sent, so an edit in the tags
                    // field applies to every later send.
                    barcode.send(code, App.component.prefs().barcodeTags) -> R.string.barcode_sent
                    else -> R.string.barcode_not_sent
                }
            } catch (e: Exception) {
                Timber.w(e)
                R.string.barcode_not_sent
            }
            update(code, status)
        }
    }

    /**
     * A sending status prepends a new entry. Any other status replaces every entry of that code
     * that is still sending: scanning A twice before the first answer leaves two sending rows, and
     * the first answer settles both of them.
     */
    private fun update(code: String, status: Int) {
        // A null state, before anything is scanned, is treated as an empty list.
        val scans = state.value.orEmpty()
        _state.value = if (status == R.string.barcode_sending) listOf(Scan(code, status)) + scans
        else scans.map { if (it.code == code && it.status == R.string.barcode_sending) Scan(code, status) else it }
    }
}

/** Scans a code with the scanner activity each time the button is pressed. */
@Composable
fun BarcodeView() = BarcodeScreen(R.string.nav_barcode_scanner) { model ->
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let(model::send) }
    // The scan runs with the beep turned off. A result with null contents, as when the scan is
    // cancelled, sends nothing.
    Button(onClick = { launcher.launch(ScanOptions().setBeepEnabled(false)) }, modifier = Modifier.fillMaxWidth()) {
        Icon(iconz.QrCodeScanner, null)
        Text(stringResource(R.string.barcode_scan))
    }
}

/** Scans codes one after another with the camera preview in the screen; a code is sent once until another is seen. */
@Composable
fun ScanerView() = BarcodeScreen(R.string.nav_scaner) { model ->
    MultiplePermissions(
        content = {
            val context = LocalContext.current
            val view = remember {
                // last lives inside remember, so it survives recomposition but starts empty
                // whenever the view is built again. Only a repeat of the code just sent is
                // skipped, so the sequence A, A, B, A sends A, B, A.
                var last = ""
                DecoratedBarcodeView(context).apply {
                    decodeContinuous { result -> if (result.text != last) model.send(result.text.also { last = it }) }
                }
            }
            val owner = LocalLifecycleOwner.current
            DisposableEffect(owner) {
                // The preview follows the host lifecycle: it resumes on ON_RESUME and pauses on
                // ON_PAUSE, and every other event is ignored.
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) view.resume() else if (event == Lifecycle.Event.ON_PAUSE) view.pause()
                }
                owner.lifecycle.addObserver(observer)
                // Leaving the composition removes the observer and pauses the preview, so the
                // preview is not left running after the view is gone.
                onDispose {
                    owner.lifecycle.removeObserver(observer)
                    view.pause()
                }
            }
            AndroidView({ view }, Modifier.fillMaxWidth().height(Size.h3))
        },
        rationaleText = R.string.camera_permission_rationale,
        settingsText = R.string.settings,
        permissions = mapOf(Manifest.permission.CAMERA to stringResource(R.string.camera)),
    )
}

/**
 * Lays out the toolbar, the tags field and the given scanner above the scan list, and hands the
 * scanner the model that sends its codes. The model is keyed by the server id read once through
 * remember.
 */
@Composable
private fun BarcodeScreen(title: Int, scanner: @Composable (BarcodeModel) -> Unit) = Column(Modifier.fillMaxSize()) {
    val prefs = remember { App.component.prefs() }
    val model = screenModel(prefs.serverId.toString()) { App.component.barcodeModel() }
    val scans by model.state.observeAsState(emptyList())
    // The field is seeded from prefs once, and every edit is written straight back to prefs.
    var tags by remember { mutableStateOf(prefs.barcodeTags) }
    Toolbar(title)
    Column(Modifier.padding(Margin.M), Arrangement.spacedBy(Margin.S)) {
        OutlinedTextField(
            tags, { tags = it; prefs.barcodeTags = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.barcode_tags)) },
            singleLine = true,
        )
        scanner(model)
    }
    // Each row shows the code with its status text, and tapping a row does nothing.
    LazyColumn(Modifier.fillMaxSize()) { items(scans) { ListItemPro(title = it.code, caption = stringResource(it.status)) {} } }
}
