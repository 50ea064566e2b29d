/*
 * Keeps per-route counts of new items for navigation badges and publishes them as an immutable map
 * in a StateFlow. Every method is synchronized on the instance, so the lock set and the map always
 * change together.
 */
package com.pelrafen.an4.utils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * New-item counts of the navigation items, by NavTarget route. While a screen is shown its route is
 * locked: its count is cleared and stays 0 until it is unlocked.
 */
class BadgesCounter {
    private val locked = mutableSetOf<String>()
    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val counts: StateFlow<Map<String, Int>> = _counts

    @Synchronized
    fun add(route: String, count: Int = 1) {
        // A locked route is skipped. Otherwise the route's count grows, for example 2 + 3 = 5, or
        // starts at count when the route has none yet.
        if (route !in locked) _counts.update { it + (route to (it[route] ?: 0) + count) }
    }

    @Synchronized
    fun lock(route: String) {
        locked += route
        _counts.update { it - route }
    }

    @Synchronized
    fun unlock(route: String) {
        locked -= route
    }
}
