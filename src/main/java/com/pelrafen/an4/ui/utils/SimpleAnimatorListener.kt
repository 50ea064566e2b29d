/*
 * Every callback does nothing and stays open, so an object expression can extend this class with
 * just onAnimationEnd, for example, instead of all four.
 */
package com.pelrafen.an4.ui.utils

import android.animation.Animator

/** An AnimatorListener with empty bodies, to override only what is needed. */
open class SimpleAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
