// Stand-in for Appyx 2 navigation (com.bumble.appyx 2.x is not served here): a back stack of targets.
package com.bumble.appyx.components.backstack

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The stack of navigation targets; the last of [State.all] is the one shown. */
class BackStack<T : Any>(initialTarget: T) {

    class State<T>(val all: List<T>)

    private val state = MutableStateFlow(State(listOf(initialTarget)))
    val elements: StateFlow<State<T>> = state.asStateFlow()

    internal fun update(operation: (List<T>) -> List<T>) {
        state.update { State(operation(it.all)) }
    }
}
