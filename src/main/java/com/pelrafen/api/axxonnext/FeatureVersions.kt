/*
 * Collects dotted version strings, one const per feature name, as compile-time constants that
 * other code can reference.
 */
package com.pelrafen.api.axxonnext

object FeatureVersions {

    /**
     * Shares its value with AN_ARCHIVE_STREAM_TIMESTAMPS; likewise AN_EVENT_FILTER_BY_DETECTOR,
     * AN_NATIVEBL_LAYOUTS and AN_AUTH_BY_TOKEN all hold 4.6.3.0.
     */
    const val AN_DEPRECADED = "4.1.1.7389"

    const val AN_CONNECT_METHOD = "4.1.1.7200"

    const val AN_GROUPS = "4.0.2.4535"

    const val AN_CAMERA_STATE_BY_WEBSOCKETS = "4.3.0.8031"

    const val AN_EVENT_FILTER_BY_DETECTOR = "4.6.3.0"

    const val AN_GROUPS_IN_CAMERA_LIST = "4.3.0.8403"

    const val AN_DETECTORS_IN_CAMERA_LIST = "4.5.0.0"

    const val AN_PTZ_COORD_FORMAT = "4.1.1.7323"

    const val AN_PTZ_CONFIG = "4.3.0.8340"

    const val AN_AXXONOONE = "4.5.10.594"

    const val AN_BATCH_CAMERA_STATISTIC = "4.3.5.9035"

    const val AN_ARCHIVE_STREAM_TIMESTAMPS = "4.1.1.7389"

    const val AN_ARCHIVE_STREAM_TIMESTAMPS_UPDATE = "4.3.0.8095"

    const val AN_EVENTS_SORTING_ORDER = "4.1.0.5678"

    const val AN_ARCHIVE_MP4_SPEED = "4.4.1.9151"

    /**
     * Unlike the others, this value has three parts instead of four.
     */
    const val AN_ALERTS_REACTIONS = "4.5.11"

    const val AN_NATIVEBL_LAYOUTS = "4.6.3.0"

    const val AN_MACRO_USER_DEFINED = "4.4.1.9131"

    const val AN_AUTH_BY_TOKEN = "4.6.3.0"

    const val AN_CAMERA_ARMING_SOURCE = "4.6.8.0"

    /**
     * The IN_ constants from here on all start at 4.11 or above.
     */
    const val IN_DEPRECADED = "4.11.2.0"

    const val IN_RTSP_FEATURES_1 = "4.11.0.0"

    const val IN_PUSHES = "4.12.0.1736"

    const val IN_PSIM = "4.11.3.0"

    const val IN_BARCODE_SEND = "4.11.3.3672"
}
