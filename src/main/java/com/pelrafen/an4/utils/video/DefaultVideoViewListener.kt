package com.pelrafen.an4.utils.video

/** A VideoView.Listener to extend where only some calls matter. */
open class DefaultVideoViewListener : VideoView.Listener
