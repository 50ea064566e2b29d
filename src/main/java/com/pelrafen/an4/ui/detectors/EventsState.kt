/*
 * Holds the types an events screen keeps in its state: how items are drawn, the sort order, and
 * one EventsState per screen with its filters, paging and loading flags. It also gives the tag
 * that keys an event in a list. canPaginate and isFilterAvailable are derived from the stored
 * flags rather than stored themselves.
 */
package com.pelrafen.an4.ui.detectors

import androidx.annotation.StringRes
import com.pelrafen.an4.utils.FilterInterval
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Camera
import com.pelrafen.utils.ui.Loading

/** How an events list draws its items. */
enum class Appearance { LIST, TILE, TABLE, FEED }

/**
 * DSC is the default order of EventsState.
 */
enum class SortDirection { ASC, DSC }

/** The state of an events screen (EventsModelBase and its models): filters, appearance and loading. */
data class EventsState(
    val appearance: Appearance = Appearance.LIST,
    val cropImages: Boolean = false,
    val currentInterval: FilterInterval = FilterInterval.default,
    @StringRes val currentIntervalName: Int = FilterInterval.nameOf(FilterInterval.default),
    val cameraName: String = "",
    val cameras: List<Camera> = emptyList(),
    val showCameraSelect: Boolean = true,
    val sortDirection: SortDirection = SortDirection.DSC,
    val sortingAvailable: Boolean = false,
    val hasChanges: Boolean = false,
    val isListMode: Boolean = true,
    val loading: Loading = Loading.Idle,
    val refreshing: Boolean = false,
    val page: Int = 0,
    /** A full page came: more may follow. */
    val hasSome: Boolean = false,
    /** Live events that arrived after the list was loaded. */
    val aheadEvents: Int = 0,
    val detectors: List<Pair<String, String>> = emptyList(),
    val eventTypes: List<Pair<Int, String>> = emptyList(),
    val filteredDetector: String = "",
    val filteredEventType: String = "",
) {
    /**
     * Paging goes on only while the last page came full.
     */
    val canPaginate get() = hasSome
    /**
     * Filters are offered only in list mode; DetectorsView hides its filter button otherwise.
     */
    val isFilterAvailable get() = isListMode
}

/** The key of an event in a list: one item per server, camera, detector, type, alert and time. */
val AlarmEvent.tag: String get() = "$serverId/$entityId/$sourceId/$detector/$type/$alertId/$dateUtc"
