package com.pelrafen.model

import com.pelrafen.model.axxonnext.CameraList

class Camera {
    var id: String = ""
    var name: String = ""
    var displayId: String? = null
    var uuid: String = ""
    var active: Boolean = true
    var enabled: Boolean = true
    var access: CameraAccess = CameraAccess.FULL
    var panomorph: Boolean = false
    var location: Location = Location()
    var archives: MutableList<CameraList.StreamIdContainer> = mutableListOf()
    val streams: MutableList<String> = mutableListOf()

    fun hasVideoSource(id: String): Boolean = streams.contains(id)
}

enum class CameraAccess {
    NONE, LIVE, ARCHIVE, FULL;

    fun canSeeLive() = this == LIVE || this == FULL
    fun canSeeArchive() = this == ARCHIVE || this == FULL
    fun canNotSeeLive() = !canSeeLive()
    fun canNotSeeArchive() = !canSeeArchive()
}
