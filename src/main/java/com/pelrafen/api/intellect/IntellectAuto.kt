package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.util.ApiServiceFactory
import com.pelrafen.model.intellect.Entity
import com.pelrafen.model.intellect.IntellectDateTime
import okhttp3.HttpUrl

/** The plate search of an Intellect server's Auto module (which asks no login), over the cameras among objects. */
class IntellectAuto(url: HttpUrl, private val objects: List<Entity>) {
    private val api = ApiServiceFactory(url, "").createJsonService(IntellectApi.Auto::class.java)

    /** An empty cameraId searches every camera; plate may hold the wildcards * and ?. */
    suspend fun searchPlate(timeFrom: Long, timeTo: Long, cameraId: String, plate: String): String {
        val cameras = if (cameraId.isEmpty()) objects.filter { "CAM".equals(it.type, true) }.map { it.id } else listOf(cameraId)
        return api.searchPlate(IntellectDateTime(minOf(timeFrom, timeTo)), IntellectDateTime(maxOf(timeFrom, timeTo)),
            cameras.joinToString(","), plate).searchId
    }

    suspend fun searchResult(searchId: String, limit: Long) = api.searchResult(searchId, limit).toResult()
}

/** The archive searches of an Intellect server: plates by its Auto module, faces by its face server where it has one. */
class IntellectSearch(private val auto: IntellectAuto, private val face: IntellectFace?) : ClientApi.Search {

    override suspend fun searchPlate(timeFrom: Long, timeTo: Long, cameraId: String, plate: String) =
        AUTO + auto.searchPlate(timeFrom, timeTo, cameraId, plate)

    override suspend fun searchFace(timeFrom: Long, timeTo: Long, content: String, cameraIds: Set<String>, biometryThreshold: Float) =
        FACE + faceServer().searchFace(timeFrom, timeTo, content, cameraIds, biometryThreshold)

    override suspend fun searchResult(searchId: String, limit: Long) =
        if (searchId.startsWith(AUTO)) auto.searchResult(searchId.removePrefix(AUTO), limit)
        else faceServer().searchResult(searchId.removePrefix(FACE), limit)

    private fun faceServer() = face ?: throw UnsupportedOperationException("the server has no face recognition")

    private companion object {
        const val AUTO = "auto:"
        const val FACE = "face:"
    }
}
