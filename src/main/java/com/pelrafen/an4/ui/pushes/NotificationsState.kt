/*
 * Holds the loading status of the subscription and test-push actions, a silent flag and an
 * optional test push event.
 */
package com.pelrafen.an4.ui.pushes

import com.pelrafen.model.push.PushEvent
import com.pelrafen.utils.ui.Loading

data class NotificationsState (
    val subscription: Loading = Loading.Idle,
    val test: Loading = Loading.Idle,
    val silent: Boolean = false,
    val testPush: PushEvent? = null,
)
