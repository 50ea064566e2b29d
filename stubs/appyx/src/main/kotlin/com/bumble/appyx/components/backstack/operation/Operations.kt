// Stand-in for Appyx 2 navigation (com.bumble.appyx 2.x is not served here): the back stack operations.
package com.bumble.appyx.components.backstack.operation

import com.bumble.appyx.components.backstack.BackStack

fun <T : Any> BackStack<T>.push(target: T) = update { it + target }

/** Removes the top target; the last one stays. */
fun <T : Any> BackStack<T>.pop() = update { if (it.size > 1) it.dropLast(1) else it }

fun <T : Any> BackStack<T>.replace(target: T) = update { it.dropLast(1) + target }

fun <T : Any> BackStack<T>.newRoot(target: T) = update { listOf(target) }
