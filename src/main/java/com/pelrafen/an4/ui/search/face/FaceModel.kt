/*
 * Face-based archive search view model: it keeps a chosen face image, a similarity threshold and a
 * set of cameras in an ImageSearchState LiveData. Each setter updates that state and calls
 * hasChanges. refresh cancels any running search and starts a face searcher on every client from
 * clientProvider that exposes a search API. The query is built from the filter interval, the
 * base64 face image, the selected cameras and the accuracy. Results become AlarmEvents, sorted
 * newest first, that replace the inherited events list and update the loading state.
 */
package com.pelrafen.an4.ui.search.face

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.search.ImageSearchState
import com.pelrafen.an4.ui.search.SearchModel
import com.pelrafen.an4.utils.AxxonNextEventSmartType
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.archive_search.SearcherFace
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.api.util.EmptyResultException
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Bounds
import com.pelrafen.model.axxonnext.DetectorType
import com.pelrafen.model.axxonnext.SearchEvent
import com.pelrafen.utils.Analytics
import com.pelrafen.utils.BitmapUtils
import com.pelrafen.utils.ui.Loading
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

class FaceModel @Inject constructor(
    clientProvider: ClientProvider,
    prefs: Prefs,
    analytics: Analytics
) : SearchModel(clientProvider, prefs, analytics) {

    private val _imageSearchState = MutableLiveData<ImageSearchState>()
    val imageSearchState: LiveData<ImageSearchState> = _imageSearchState

    private var faceImageBase64: String = ""
    override val detectorTypes = listOf(DetectorType.TvaFaceDetector)
    /**
     * Kept as a fraction while prefs holds a percent. The setter clamps to 0.01..1 and stores the
     * rounded percent, so 0.567 is saved as 57. The clamped value is copied into the image state.
     */
    var accuracy = prefs.simThreshold / 100f
        set(value) {
            field = value.coerceIn(0.01f, 1f)
            Timber.d("set accuracy to $field")
            prefs.simThreshold = (field * 100).roundToInt()
            _imageSearchState.value = _imageSearchState.value?.copy(accuracy = field)
            hasChanges()
        }

    init {
        analytics.screenShown("Face search")
        // Seeding the state here lets the later copy calls produce a value. Without it they would
        // keep it null and the !! in onCameraChosen would throw.
        _imageSearchState.value = ImageSearchState(accuracy = accuracy)
    }

    override fun init(
        serverId: Long,
        cameraId: String,
        smartEventType: AxxonNextEventSmartType?,
        withArchive: Boolean
    ) {
        super.init(serverId, cameraId, smartEventType, withArchive)
        fillFilterValuesCameras()
    }

    fun onCameraChosen(cameraId: String, isChosen: Boolean) {
        // The copy gives LiveData a new set. Adding an id already present, or removing one that is
        // absent, still posts the state and flags changes.
        val cameras = imageSearchState.value!!.selectedCameraIds.toMutableSet()
        if (isChosen)
            cameras.add(cameraId)
        else cameras.remove(cameraId)
        _imageSearchState.value = imageSearchState.value?.copy(selectedCameraIds = cameras)
        hasChanges()
    }


    override fun refresh() {
        _state.value = state.value?.copy(
            loading = Loading.Progress()
        )
        // Cancelling first keeps a single flow writing to events and state.
        process.cancel()
        process = clientProvider.last.filter { it.searchApi() != null }
            .map { SearcherFace(it.searchApi()) }
            .flatMapConcat {
                it.start(
                    filterInterval.timeInterval().begin,
                    filterInterval.timeInterval().end,
                    100,
                    faceImageBase64,
                    imageSearchState.value?.selectedCameraIds ?: setOf(),
                    accuracy
                )
            }
            .map { list -> list.map { toAlarmEvent(it) } }
            // newest events first
            .map { list -> list.sortedBy { -it.dateUtc } }
            .onEach {
                _state.value = state.value?.copy(
                    loading = if (it.isEmpty()) Loading.Empty else Loading.Success(),
                    refreshing = false
                )
                // Each emission replaces the whole list rather than appending.
                events.clear()
                events.addAll(it)
            }
            .catch {
                // After catch the flow completes, so later client emissions are ignored until
                // refresh runs again. EmptyResultException is shown as Empty, not Error.
                Timber.e(it, "error get search results")
                events.clear()
                _state.value = state.value?.copy(
                    loading = if (it is EmptyResultException) Loading.Empty else Loading.Error(),
                    refreshing = false
                )
            }
            .launchIn(viewModelScope)
    }

    fun setFaceImage(bitmap: Bitmap?) {
        analytics.uiAction("Face search", "filter: set face image: ${bitmap?.width}x${bitmap?.height}")
        val face = bitmap?.let { BitmapUtils.resized(it, 720) }
        _imageSearchState.value = imageSearchState.value?.copy(image = face)
        hasChanges()
        // The encoded string comes from the resized bitmap, so the preview and the query use the
        // same image. A null bitmap clears both, and the query gets an empty string.
        faceImageBase64 =
            if (face == null) "" else BitmapUtils.bitmapToBase64String(face)
    }

    /**
     * Each match becomes an anonymous AlarmEvent whose only bounds entry is the match position.
     * The description is a rounded percent, so 0.834 becomes "83%".
     */
    internal fun toAlarmEvent(it: SearchEvent) =
        object : AlarmEvent() {
            override var bounds: List<Bounds> = listOf(it.position)
        }.apply {
            sourceId = StringUtils.trimHosts(it.origin)
            entityId = sourceId
            dateUtc = it.time.dateUtc
            description = "${(it.accuracy * 100).roundToInt()}%"
            type = "Face"
        }
}
