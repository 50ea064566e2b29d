/*
 * Shows the multicam screen as a pull-to-refresh grid of camera tiles, with an over-limit plate
 * and dialog drawn on top. MulticamTiles observes the model's state and passes it to MulticamGrid.
 * The grid is either one flat list or, when map ids are set, a map, the cameras on it, a location
 * list and the other cameras. Each tile gets its grid position as an index and is matched against
 * the items whose vertical center is on screen. Only matching tiles play live, only while the grid
 * is not scrolling, after a delay that grows down the screen.
 */
package com.pelrafen.an4.ui.multicam.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.camera.views.CameraTileView
import com.pelrafen.an4.ui.multicam.CameraItem
import com.pelrafen.an4.ui.multicam.MulticamModel
import com.pelrafen.an4.ui.multicam.MulticamState
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.ScalableItemsBox
import com.pelrafen.utils.ui.verticalScrollbar
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MulticamTiles(
    modifier: Modifier = Modifier,
    model: MulticamModel
) {
    // Until the LiveData emits, a default MulticamState() is used, so the first frame has no
    // refresh spinner unless that default says otherwise.
    val state by model.state.observeAsState(MulticamState())

    PullToRefreshBox(
        modifier = Modifier
            .fillMaxSize()
            .then(modifier),
        isRefreshing = state.progress is Loading.Progress,
        onRefresh = { model.refresh() }
    ) {
        // Remembered, so the prefs object is fetched once and the same instance backs both the
        // read and the save lambdas below.
        val prefs = remember { App.component.prefs() }
        // The stored tile size is read from and written back to prefs, kept between Size.H and
        // Size.H5, and the lambda's count (at most 6) becomes the grid's fixed column count.
        ScalableItemsBox(
            modifier = Modifier.fillMaxSize(),
            readSize = { prefs.multicamTileSizeDp },
            saveSize = { prefs.multicamTileSizeDp = it },
            minSize = Size.H,
            maxSize = Size.H5,
            maxColumns = 6
        ) { tilesCount ->
            MulticamGrid(
                state = state,
                model = model,
                columns = tilesCount
            )
        }

        /*Show limit view*/
        var showDialog by remember { mutableStateOf(false) }
        AnimatedVisibility(
            visible = state.showLimitedPlate,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // A click opens the dialog first and then hides the plate, so the fade-out runs while
            // the dialog appears.
            OverLimitView(
                onClick = {
                    showDialog = true
                    model.hidePlate()
                }
            )
        }

        /*Show limit dialog*/
        if (showDialog) {
            // The dialog stays open until onDismiss; choosing the hide option only forwards the
            // choice to setNeverShowInfo and does not close it.
            OverLimitDialog(
                onDismiss = { showDialog = false },
                onHideSelected = {
                    model.setNeverShowInfo(it)
                }
            )
        }
    }
}

@Composable
private fun MulticamGrid(
    state: MulticamState,
    model: MulticamModel,
    columns: Int
) {
    val gridState = rememberLazyGridState()
    // Computed once per grid and handed to every tile, which looks itself up by grid index, not by
    // list index.
    val visibleItems = complitelyVisibleItems(gridState)

    LazyVerticalGrid(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = Margin.T)
            .verticalScrollbar(gridState, columns),
        columns = GridCells.Fixed(columns),
        state = gridState,
        contentPadding = PaddingValues(bottom = 72.dp),
        verticalArrangement = Arrangement.spacedBy(Margin.Ms),
        horizontalArrangement = Arrangement.spacedBy(Margin.Ms),
    ) {
        // Without map ids the grid holds only camera tiles, so each list index equals its grid
        // index.
        if (state.visibleMapItemIds.isEmpty()) {
            itemsIndexed(
                items = model.cameraItems,
                key = { _, cameraItem -> cameraItem.cameraId },
            ) { index, item ->
                MulticamTileItem(
                    visibleItems = visibleItems,
                    state = state,
                    gridState = gridState,
                    model = model,
                    index = index,
                    item = item,
                )
            }
        } else {
            // Map mode splits the cameras into those in visibleMapItemIds and the rest, so each
            // cameraId key appears in only one list. A tile's index is its place in the grid,
            // past the map and the location list.
            val mapItem = model.cameraItems.filter { state.visibleMapItemIds.contains(it.cameraId) }
            // removeAll drops every element equal to one in mapItem, leaving the cameras not on
            // the map in their original order.
            val notAddedMapItems = model.cameraItems.toMutableList().apply { removeAll(mapItem) }
            // The map takes a whole row at grid index 0, at a 16:9 ratio, which is why map cameras
            // start at index 1.
            item(
                span = { GridItemSpan(columns) },
                content = { MapView(modifier = Modifier.aspectRatio(16f / 9f)) }
            )
            // The +1 skips the map row: with three map cameras, their tiles sit at grid indices 1,
            // 2 and 3.
            itemsIndexed(
                items = mapItem,
                key = { _, cameraItem -> cameraItem.cameraId },
            ) { index, item ->
                MulticamTileItem(
                    visibleItems = visibleItems,
                    state = state,
                    gridState = gridState,
                    model = model,
                    index = index + 1,
                    item = item,
                )
            }
            // The location list also takes a whole row, at grid index mapItem.size + 1, and its
            // callback does nothing.
            item(
                span = { GridItemSpan(columns) },
                content = { LocationListView { } }
            )
            // The +2 skips the map and location rows: with three map cameras, the first other
            // camera is at index 0 + 3 + 2 = 5.
            itemsIndexed(
                items = notAddedMapItems,
                key = { _, cameraItem -> cameraItem.cameraId },
            ) { index, item ->
                MulticamTileItem(
                    visibleItems = visibleItems,
                    state = state,
                    gridState = gridState,
                    model = model,
                    index = index + mapItem.size + 2,
                    item = item,
                )
            }
        }
    }
}

/* Items whose vertical center lies inside the viewport */
@Composable
private fun complitelyVisibleItems(gridState: LazyGridState): List<LazyGridItemInfo> {
    val offset = gridState.firstVisibleItemScrollOffset
    val totalItems = gridState.layoutInfo.totalItemsCount
    // The filtered list is recomputed when the first item's scroll offset, the total item count
    // or the places of the visible items (a new tile size, column count or screen) change.
    return remember(offset, totalItems, gridState.layoutInfo.visibleItemsInfo.map { it.offset }) {
        gridState.layoutInfo.visibleItemsInfo
            .filter {
                // Keeps items whose center is below the viewport top. With a 200 px tile, offset.y
                // -90 is kept (center at 10) and -110 is dropped.
                it.offset.y > (-it.size.height / 2)
            }
            .filter {
                // Keeps items whose center is above the viewport bottom. With a 200 px tile and a
                // 1000 px viewport, offset.y 890 is kept (center 990) and 910 is dropped.
                it.size.height / 2 + it.offset.y < gridState.layoutInfo.viewportSize.height
            }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LazyGridItemScope.MulticamTileItem(
    visibleItems: List<LazyGridItemInfo>,
    state: MulticamState,
    gridState: LazyGridState,
    model: MulticamModel,
    index: Int,
    item: CameraItem,
) {
    val coroutineScope = rememberCoroutineScope()

    /*Set play state*/
    val isVisible = visibleItems.any { it.index == index }
    // All three must hold, so any scroll or leaving the centered set sends the tile to Pause at
    // once.
    val canPlayLive = state.liveVideo && !gridState.isScrollInProgress && isVisible
    // Starts at canPlayLive, so tiles composed while already playable skip the effect's first
    // delay only until that effect runs and resets the value.
    var playLive by remember { mutableStateOf(canPlayLive) }
    val playStart = remember { mutableStateOf<Job?>(null) }
    // Runs again on each change of canPlayLive. The pending start job is kept in playStart and
    // cancelled first, so a stale start cannot switch the tile to Live after it stopped being
    // playable.
    LaunchedEffect(canPlayLive) {
        playStart.value?.cancel()
        if (canPlayLive) {
            playStart.value = coroutineScope.launch {
                // Staggers starts from the first visible item down. The first visible tile waits
                // 500 ms, and the tile two places later waits 1500 ms.
                delay((500 * (index - gridState.firstVisibleItemIndex + 1)).milliseconds)
                playLive = true
            }
        } else {
            playLive = false
        }
    }
    /*Reset play state*/
    DisposableEffect(Unit) {
        // On leaving composition, a pending start is cancelled and the model is told to hide the
        // over-limit plate.
        onDispose {
            playStart.value?.cancel()
            model.hidePlate()
        }
    }

    // animateItemPlacement animates moves of a tile, as identified by its cameraId key, and the
    // tile receives Live only after the delayed start has set playLive.
    CameraTileView(
        modifier = Modifier.animateItemPlacement(),
        serverId = item.serverId,
        cameraId = item.cameraId,
        state = if (playLive) Player.State.Live else Player.State.Pause,
        playMethod = state.playMethod,
        keyframes = state.keyFrames,
        onClick = {
            model.onClick(item.cameraId)
        }
    )
}

