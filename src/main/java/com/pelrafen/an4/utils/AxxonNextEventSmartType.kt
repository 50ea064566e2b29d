/*
 * Builds the fixed list of grouped event kinds an events filter can offer. Each group has a
 * numeric id, a localized display name, and the event types it stands for.
 */
package com.pelrafen.an4.utils

import android.content.Context
import com.pelrafen.an4.R
import com.pelrafen.model.axxonnext.AxxonNextEventType

/** The "smart" event kinds an events filter offers, each a named group of AxxonNext event types. */
class AxxonNextEventSmartType(context: Context) {
    /**
     * The type allows null event types, but the groups built here contain none.
     */
    class Container(val id: Int, val name: String, val eventTypes: List<AxxonNextEventType?>)

    /**
     * Built once per instance, with names resolved through the Context given at construction.
     */
    val containers = listOf(
        Container(1, context.getString(R.string.smart_event_faces),
            listOf(AxxonNextEventType.faceAppeared, AxxonNextEventType.listed_face_detected)),
        Container(2, context.getString(R.string.smart_event_plates),
            listOf(AxxonNextEventType.plateRecognized, AxxonNextEventType.listed_lpr_detected)),
    )
}
