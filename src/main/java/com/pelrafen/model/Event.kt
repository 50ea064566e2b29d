package com.pelrafen.model

interface Event {
    fun id(): String
    fun cameraId(): String
    fun description(): String
    fun getType(): String
    fun time(): Long
}
