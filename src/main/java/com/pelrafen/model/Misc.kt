package com.pelrafen.model

class ArmingCamera {
    var id: String = ""
    var name: String = ""
    var active: Boolean = false
    var enabled: Boolean = false
    var armState: ArmState = ArmState.DISARMED
}

class MacroAction(private val id: String, val name: String) {
    fun id() = id
}

class AudioFrame(val data: ByteArray)

class AudioTypedOutput(val type: String, val data: ByteArray)

enum class SearchType {
    none, detectors, alerts, auto, face, moving, staying, many, line, transition;

    val isDetectors get() = this == detectors
    val isAlerts get() = this == alerts
    val isAuto get() = this == auto
    val isFace get() = this == face
    val isVmda get() = this in listOf(moving, staying, many, line, transition)
}

object Sorting {
    enum class Cameras { Name, Id, Server, Manual }
}

/** Detector event types that are not shown. */
val ignoredEventTypes: Collection<String> = emptySet()
