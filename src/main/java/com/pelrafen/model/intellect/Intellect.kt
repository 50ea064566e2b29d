/*
 * Intellect object and event models. IntellectEvent implements Event and parses its ts through
 * IntellectDateTime.
 */
package com.pelrafen.model.intellect

import com.pelrafen.model.Event

/** An Intellect object (camera, server, detector ...). */
class Entity(
    val id: String = "",
    var name: String = "",
    val type: String = "",
    val extId: String = "",
    val regionId: String = "",
    val linkedObjects: String = "",
    val micId: String? = null,
    val speakerId: String? = null,
    val cams: String = "",
    val port: Int = -1,
)

/** One event of the Intellect events websocket. */
class IntellectEvent(
    val objectId: String = "",
    val camId: String = "",
    val description: String = "",
    val params0: String? = null,
    val params1: String? = null,
    val params2: String? = null,
    val params3: String? = null,
    val ts: String = "",
) : Event {
    /**
     * Joins the object id and ts, e.g. "X@T".
     */
    override fun id() = "$objectId@$ts"
    /**
     * camId may list several cameras separated by commas, and the first one is taken. An empty
     * camId splits into [""], so objectId is used instead.
     */
    override fun cameraId() = camId.split(",").first().ifEmpty { objectId }
    override fun description() = description
    /**
     * Type and description return the same text.
     */
    override fun getType() = description
    /**
     * A malformed or empty ts makes IntellectDateTime's parser throw.
     */
    override fun time() = IntellectDateTime(ts).dateUtc
}

class IntellectAction(val id: String = "", val hidden: Boolean = false)

class PersonDetail(val id: String = "", val name: String = "")
