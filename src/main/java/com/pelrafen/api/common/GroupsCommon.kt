/*
 * A base for Groups implementations that keep camera–group membership as two maps, one for each
 * direction, and that need to flatten a group tree.
 */
package com.pelrafen.api.common

import com.pelrafen.model.Group

/** Camera groups kept as the two directions of one relation. */
abstract class GroupsCommon : ClientApi.Groups {
    protected var cameraToGroupsMap: MutableMap<String, Set<String>> = mutableMapOf()
    protected var groupToCamerasMap: MutableMap<String, Set<String>> = mutableMapOf()

    /** The tree as its root with every group below it as a direct child, parents before their children. */
    protected fun asLinearGroup(tree: Group): Group {
        // Walks the tree in preorder: a root R with children A (holding A1) and B gives [A, A1, B]
        // as R's children.
        fun flat(g: Group): List<Group> = g.childs().flatMap { listOf(it) + flat(it) }
        return Group(tree.id(), tree.name, flat(tree))
    }
}
