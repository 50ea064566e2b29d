/*
 * Constant names must stay spelled exactly as the server sends them, lower-case ones included.
 */
package com.pelrafen.model.axxonnext

/**
 * Undefined is the state DeviceStateEvent reports when none arrives.
 */
enum class OnlineState { Undefined, Online, Lost }

/** Detector kinds, matched by name against CameraList.Detector.type. */
enum class DetectorType { TvaFaceDetector, LprDetector }

/** Detector event types, matched by name against an event's type. */
enum class AxxonNextEventType { faceAppeared, listed_face_detected, plateRecognized, listed_lpr_detected }
