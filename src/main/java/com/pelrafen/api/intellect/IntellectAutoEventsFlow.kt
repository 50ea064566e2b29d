package com.pelrafen.api.intellect

import com.pelrafen.model.AutoEvent
import kotlinx.coroutines.flow.FlowCollector

// Emits no events; the flow completes immediately.
internal suspend fun FlowCollector<AutoEvent>.eventsFlowBody() {
}
