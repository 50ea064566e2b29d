/*
 * Serves floor plans from the configuration service and their images from the media service.
 */
package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi
import com.pelrafen.model.intellect.map.Floor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The floor plans of an Intellect server: each floor with its points, and its image. */
class BuildingPlan(
    private val configApi: IntellectApi.Configuration,
    private val mediaApi: IntellectApi.BuildingPlanMedia,
) : ClientApi.FloorPlan {

    /**
     * A cold flow: each collection asks the server once and emits one list.
     */
    override fun plans(): Flow<List<Floor>> = flow { emit(configApi.plans()) }

    /**
     * use closes the body once its bytes are read, also when reading fails.
     */
    override suspend fun image(floorId: String): ByteArray = mediaApi.image(floorId).use { it.bytes() }
}
