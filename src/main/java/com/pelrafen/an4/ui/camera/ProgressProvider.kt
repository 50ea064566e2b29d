package com.pelrafen.an4.ui.camera

// Returns the captured progress value
internal class ProgressProvider(private val progress: Float) : () -> Float {

    /**
     * Fixed at construction, so each new progress value needs a new provider.
     */
    override fun invoke(): Float = progress
}
