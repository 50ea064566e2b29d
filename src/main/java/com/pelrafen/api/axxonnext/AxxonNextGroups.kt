/*
 * Answers group queries from two in-memory maps built from the configuration, camera to groups and
 * its inverse. It fetches the group tree itself only while its cached list is still empty. Lookups
 * by camera resolve group ids through groups(), so they can trigger that fetch.
 */
package com.pelrafen.api.axxonnext

import com.pelrafen.api.common.GroupsCommon
import com.pelrafen.model.Camera
import com.pelrafen.model.Group

internal class AxxonNextGroups(
    private val groupsApi: AxxonNextApi.GroupsApi,
    private val configuration: AxxonNextConfiguration,
) : GroupsCommon() {

    private var groupList = emptyList<Group>()

    init {
        cameraToGroupsMap = configuration.groupsConfig.toMutableMap()
        groupToCamerasMap = transformMap(cameraToGroupsMap).toMutableMap()
    }

    override suspend fun groups(noCache: Boolean): List<Group> {
        // Once a non-empty list is held it is returned as is, so noCache only matters while
        // nothing is cached; an empty result is fetched again on the next call.
        if (groupList.isNotEmpty()) return groupList

        val cache = if (noCache) "no-cache" else null
        val result = groupsApi.tree(cache)
        groupList = asLinearGroup(result).childs().onEach { group ->
            group.camerasCount = groupToCamerasMap[group.id()].orEmpty().size
        }
        return groupList
    }

    private suspend fun getGroupById(groupId: String): Group {
        // An unknown id yields an empty Group rather than null.
        return groups().firstOrNull { group -> group.id() == groupId } ?: Group()
    }

    private fun transformMap(cameraToGroups: Map<String, Set<String>>): Map<String, Set<String>> {
        val groupToCameras = mutableMapOf<String, MutableSet<String>>()

        // Example: {c1: {g1, g2}, c2: {g1}} becomes {g1: {c1, c2}, g2: {c1}}.
        cameraToGroups.forEach { (cameraId, groups) ->
            groups.forEach { groupId ->
                groupToCameras.getOrPut(groupId) { mutableSetOf() }.add(cameraId)
            }
        }
        return groupToCameras
    }

    override suspend fun getCamerasOfGroup(groupId: String): List<Camera> {
        return groupToCamerasMap[groupId].orEmpty().map { cameraId -> configuration.cameraById(cameraId) }
    }

    override suspend fun getGroupsContainsCamera(cameraId: String): List<Group> {
        return cameraToGroupsMap[cameraId].orEmpty().map { groupId -> getGroupById(groupId) }
    }
}
