package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.util.ApiServiceFactory
import com.pelrafen.model.intellect.IntellectDateTime
import okhttp3.HttpUrl

/** The face recognition server serverId (the number of its FIRSERVER object) of the Intellect server at url. */
class IntellectFace(factory: ApiServiceFactory, url: HttpUrl, private val serverId: String) : ClientApi.Face {
    private val api = factory.createJsonService(IntellectApi.Face::class.java, url)

    /** content: the face image (JPEG or PNG) in base64; no cameraIds searches every camera. */
    suspend fun searchFace(timeFrom: Long, timeTo: Long, content: String, cameraIds: Set<String>, threshold: Float): String =
        api.searchFace(serverId, IntellectApi.FaceSearch(IntellectDateTime(minOf(timeFrom, timeTo)).toString(),
            IntellectDateTime(maxOf(timeFrom, timeTo)).toString(), cameraIds.toList(), content, threshold)).searchId

    suspend fun searchResult(searchId: String, limit: Long) = api.searchResult(serverId, searchId, limit).toResult()
}
