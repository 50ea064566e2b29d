package com.pelrafen.model

interface CamerasContainer {
    fun id(): String
    val name: String
}

/** A camera group; the server sends them as a tree, GroupsCommon.asLinearGroup flattens it. */
class Group(private val id: String = "", override val name: String = "", private val groups: List<Group> = emptyList()) : CamerasContainer {
    var camerasCount: Int = 0

    override fun id() = id
    fun childs(): List<Group> = groups
}

class Layout(val id: String, override val name: String) : CamerasContainer {
    private val mCameras = mutableListOf<String>()
    /** The dewarp state of a camera, where the layout's cell has one. */
    val dewarps = mutableMapOf<String, Any>()
    val cameras: List<String> get() = mCameras

    override fun id() = id

    fun addCamera(id: String, dewarp: Any? = null) {
        mCameras.add(id)
        if (dewarp != null) dewarps[id] = dewarp
    }
}
