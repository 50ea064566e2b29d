/*
 * Names the conditions and abilities a camera can flag in its feature map.
 */
package com.pelrafen.an4.ui.camera

/** What a camera has or lacks; CameraViewState.features maps each to whether it is shown. */
enum class Feature {
    CameraOff, NoConnection, NoLive, NoArchive, NoAccess, Telemetry, Speaker, Mic, GeoMap, Export, Dewarp, Plan,
    Snapshots, NoRecord, Events, Subtitles,
}
