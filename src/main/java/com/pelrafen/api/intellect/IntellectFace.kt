package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.util.ApiServiceFactory
import okhttp3.HttpUrl

/** The face recognition server serverId (the number of its FIRSERVER object) of the Intellect server at url, as face() gives it. */
class IntellectFace(factory: ApiServiceFactory, url: HttpUrl, serverId: String) : ClientApi.Face
