/*
 * A floor plan and the objects placed on it. cameraIds lists every point's id in point order,
 * non-camera objects included.
 */
package com.pelrafen.model.intellect.map

/** A floor plan; points are cameras and other objects placed on its image (BuildingPlan.image(id)), in image pixels. */
class Floor(val id: String = "", val zoomMax: Float = 4f, val points: List<Point> = emptyList()) {
    val cameraIds: List<String> get() = points.map { it.id }
}

class Point(val id: String = "", val x: Float = 0f, val y: Float = 0f)
