package com.pelrafen.api.intellect

import com.pelrafen.model.intellect.Entity
import okhttp3.HttpUrl

/** The Auto module of the Intellect server at url, made on connect; the client asks nothing of it (searchApi() is null). */
class IntellectAuto(url: HttpUrl, objects: List<Entity>)
