package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.common.GroupsCommon
import com.pelrafen.model.Camera
import com.pelrafen.model.Group
import com.pelrafen.model.Layout
import com.pelrafen.model.intellect.Entity

/** The regions (REGION objects) as camera groups: a camera is in the region its regionId names. */
class IntellectGroups(private val configuration: IntellectClient.Configuration, objects: List<Entity>) : GroupsCommon() {
    private val regions = objects.filter { it.type == "REGION" }

    init {
        val cameras = objects.filter { "CAM".equals(it.type, true) }
        groupToCamerasMap = regions.associate { r -> r.id to cameras.filter { it.regionId == r.id }.map { it.id }.toSet() }.toMutableMap()
        cameraToGroupsMap = cameras.associate { c -> c.id to regions.filter { it.id == c.regionId }.map { it.id }.toSet() }.toMutableMap()
    }

    override suspend fun groups(noCache: Boolean): List<Group> =
        regions.map { r -> Group(r.id, r.name).apply { camerasCount = groupToCamerasMap[r.id].orEmpty().size } }

    override suspend fun getCamerasOfGroup(groupId: String): List<Camera> =
        groupToCamerasMap[groupId].orEmpty().map { configuration.cameraById(it) }

    override suspend fun getGroupsContainsCamera(cameraId: String): List<Group> =
        groups().filter { it.id() in cameraToGroupsMap[cameraId].orEmpty() }
}

/** The monitors (MONITOR objects) as layouts of the cameras among their linked objects. */
class IntellectMonitors(configuration: IntellectClient.Configuration, objects: List<Entity>) : ClientApi.LayoutsApi {
    private val layouts = configuration.cameras().map { it.id }.toSet().let { cameras ->
        objects.filter { it.type == "MONITOR" }.map { monitor ->
            Layout(monitor.id, monitor.name).apply { monitor.linkedObjects.split(",").filter { it in cameras }.forEach { addCamera(it) } }
        }
    }

    override suspend fun layouts(noCache: Boolean): List<Layout> = layouts

    override suspend fun camerasOfLayout(layoutId: String): List<String> = layouts.firstOrNull { it.id == layoutId }?.cameras.orEmpty()
}
