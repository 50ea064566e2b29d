/*
 * Three states of a camera feature; the speaker plays only when ENABLED.
 */
package com.pelrafen.an4.ui.camera

enum class CameraFeatureState { HIDDEN, ENABLED, DISABLED }
