/*
 * Shows a face search screen driven by a model keyed by the target camera and image. The model is
 * set up once and, when a face came with the route, seeded with the decoded face and searched at
 * once. Its observed state then drives the filter panel, the progress bar and the results list.
 * FilterFaceImage lets the user swap the face: the picked content Uri goes into remembered state
 * and is handed, with the callback, to loadFaceImage on the IO dispatcher. The filter panel's run
 * action closes the panel and refreshes.
 */
package com.pelrafen.an4.ui.search.face

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.EventsState
import com.pelrafen.an4.ui.search.ImageSearchState
import com.pelrafen.an4.ui.search.SearchResults
import com.pelrafen.an4.ui.utils.BackIcon
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.ListItemPro
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.MenuItem
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The face in the filters; a tap picks another image from the device. */
@Composable
fun ColumnScope.FilterFaceImage(image: Bitmap?, onFaceImage: (Bitmap?) -> Unit) {
    val context = LocalContext.current
    // Tied to this composable, so a load still running when the item leaves the composition is
    // cancelled.
    val scope = rememberCoroutineScope()
    val imageUri = remember { mutableStateOf<Uri?>(null) }
    // GetContent gives a null Uri when the user backs out; the next line then returns early and
    // keeps the current face.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        imageUri.value = uri ?: return@rememberLauncherForActivityResult
        // Runs on Dispatchers.IO so the load stays off the main thread.
        scope.launch(Dispatchers.IO) { loadFaceImage(context, imageUri, onFaceImage) }
    }
    // The preview appears only once a face is set, and the ColumnScope receiver centres it.
    if (image != null) Image(image.asImageBitmap(), null, Modifier.height(Size.H).align(Alignment.CenterHorizontally))
    ListItemPro(title = stringResource(R.string.search_face_image), icon = { Icon(iconz.Face, null) }) { picker.launch("image/*") }
}

/** Face search: the events whose face is like the image (Base64, from an event or the device), newest first. */
@Composable
fun SearchByImageView(targetCameraId: String, targetFaceImageBase64: String) {
    // Camera id plus the image's hash as key: each target gets its own model, and the same pair
    // reuses it.
    val model = screenModel("$targetCameraId/${targetFaceImageBase64.hashCode()}") {
        FaceModel(App.component.clientProvider, App.component.prefs(), App.component.analytics())
    }
    val state by model.state.observeAsState(EventsState())
    val imageState by model.imageSearchState.observeAsState(ImageSearchState())
    // Opens with the filter shown when no face was passed, since there is nothing to search yet.
    var showFilter by remember { mutableStateOf(targetFaceImageBase64.isEmpty()) }
    // Keyed by the model, so setup runs once per model and not on each recomposition; init comes
    // first, then the camera and the face.
    LaunchedEffect(model) {
        model.init(App.component.prefs().serverId, "", null, true)
        if (targetCameraId.isNotEmpty()) model.onCameraChosen(targetCameraId, true)
        if (targetFaceImageBase64.isNotEmpty()) {
            // Base64.decode throws IllegalArgumentException on malformed input, and
            // BitmapFactory.decodeByteArray gives null for bytes it cannot decode.
            val bytes = Base64.decode(targetFaceImageBase64, Base64.DEFAULT)
            model.setFaceImage(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            // Searches at once only when a face arrived with the route; otherwise the filter's run
            // action starts the search.
            model.refresh()
        }
    }
    Column(Modifier.fillMaxSize()) {
        Toolbar(stringResource(R.string.nav_face), navigationIcon = { BackIcon() }, actions = {
            MenuItem(iconz.FilterAlt) { showFilter = !showFilter }
        })
        if (showFilter) Column(Modifier.padding(horizontal = Margin.M).verticalScroll(rememberScrollState())) {
            // Both helpers return ColumnScope content, invoked here with this Column as receiver.
            FaceFilterViewImageContent(imageState, model)(this)
            FaceFilterViewFilterContent(state, model, imageState) { showFilter = false; model.refresh() }(this)
        }
        if (state.loading is Loading.Progress) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Takes the height left under the toolbar, filter and progress bar; its action refreshes
        // again.
        SearchResults(Modifier.weight(1f), model.events, state.loading, state.appearance) { model.refresh() }
    }
}
