/*
 * Wire bodies of the alert calls. Every request names the camera access point, review requests add
 * the alert id, and completing a review adds a severity and an optional bookmark.
 */
package com.pelrafen.model.axxonnext.alerts

/** Wire forms of the review state; each keeps the order of its model enum. */
enum class EState { ST_NONE, ST_REACTION, ST_PROCESSING, ST_CLOSED }
enum class ESeverity { SV_UNCLASSIFIED, SV_ALARM, SV_WARNING, SV_FALSE }
/**
 * RT_USER is the only reviewer type.
 */
enum class EReviewerType { RT_USER }

/**
 * A fresh body reads ST_NONE, SV_UNCLASSIFIED and RT_USER until its fields are set.
 */
class AlertStateRest {
    var message: String = ""
    var name: String = ""
    var reviewer: String = ""
    var reviewerType: EReviewerType = EReviewerType.RT_USER
    var severity: ESeverity = ESeverity.SV_UNCLASSIFIED
    var state: EState = EState.ST_NONE
}

open class AlertRequest {
    var cameraAp: String = ""
}

/**
 * The begin, cancel, continue and complete requests all inherit cameraAp and alertId from here.
 */
open class AlertReviewRequest : AlertRequest() {
    var alertId: String = ""
}

/**
 * These three add no fields, so their bodies hold the same two values.
 */
class BeginAlertReviewRequest : AlertReviewRequest()
class CancelAlertReviewRequest : AlertReviewRequest()
class ContinueAlertReviewRequest : AlertReviewRequest()

class CompleteAlertReviewRequest : AlertReviewRequest() {
    var severity: ESeverity = ESeverity.SV_UNCLASSIFIED
    /**
     * Stays null unless the caller attaches a bookmark.
     */
    var bookmark: Bookmark? = null
}

data class Bookmark(val text: String, val user: String, val alertId: String, val id: String)

/**
 * These two send only cameraAp.
 */
class GetActiveAlertsRequest : AlertRequest()
class RaiseAlertRequest : AlertRequest()
class BatchGetActiveAlertsRequest

class BatchGetActiveAlertsResponse(val alerts: List<Alert> = emptyList())
class RaiseAlertResponse(val alertId: String = "")
