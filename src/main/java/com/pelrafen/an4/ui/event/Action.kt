/*
 * The user's choice for an event, handed with that event to an onAction callback; actions that
 * carry data are classes, and the rest are shared objects.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.model.axxonnext.alerts.Severity

/** What a user does with an event: open it, go to its camera, map, plan or search, share it, review its alert. */
sealed class Action {
    /** False: shown, but the user's rights do not allow it. */
    var enabled: Boolean = true

    class Click(val state: EventItemState) : Action()
    /**
     * Share and the other objects are single instances, so each has one enabled flag shared by
     * every place that uses it.
     */
    object Share : Action()
    class Live : Action()
    /** state: the event whose time the archive opens at, where the button hands it on. */
    class Archive(val state: EventItemState? = null) : Action()
    object GeoMap : Action()
    object Plan : Action()
    object Face : Action()
    object LPR : Action()
    object BeginAlert : Action()
    object CancelAlert : Action()
    class CompleteAlert(val severity: Severity, val message: String) : Action()
}
