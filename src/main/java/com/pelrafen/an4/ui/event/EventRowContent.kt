/*
 * Renders one event row, with an image pinned to the top-left and a text column laid out to its
 * right inside a ConstraintLayout. The class holds an action callback and an EventItemState.
 * Invoking it as a composable reads every shown value from that state. Tapping anywhere on the row
 * wraps the state in Action.Click and hands it to the callback. The alert details appear only when
 * the alert state is not none.
 */
package com.pelrafen.an4.ui.event

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayout

import com.pelrafen.model.axxonnext.alerts.State
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

internal class EventRowContent(
    private val onAction: (Action) -> Boolean,
    private val state: EventItemState,
) {
  /**
   * The click lambda is remembered with onAction and state as keys, so it is rebuilt only when one
   * of them changes.
   */
  @Composable
  operator fun invoke() = ConstraintLayout(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = Size.lx)
      .clickable(
        onClick = remember(onAction, state) { { dispatchClick(onAction, state) } },
      ),
  ) {
    // Two references are used: image anchors to the parent's top-start, and content anchors its
    // start to image's end, so the column begins where the image ends.
    val (image, content) = createRefs()

    ImageViewWithLoading(
      modifier = Modifier
        .constrainAs(
          ref = image,
          constrainBlock = {
            top.linkTo(parent.top)
            start.linkTo(parent.start)
          },
        )
        .height(IntrinsicSize.Max),
      image = state.image,
      loadingSnapshot = state.loadingSnapshot,
      watermarkText = state.watermarkText,
    )

    Column(
      modifier = Modifier
        .padding(Margin.s)
        .constrainAs(
          ref = content,
          // the text column sits to the right of the image
          constrainBlock = {
            top.linkTo(parent.top)
            start.linkTo(image.end)
          },
        ),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(Margin.l),
        verticalAlignment = Alignment.Top,
      ) {
        EventTime(
          time = state.time,
          style = MaterialTheme.typography.bodyMedium,
        )
        // A negative durationSec hides the duration, while zero still shows it: -1 leaves only the
        // time, and 0 shows both.
        if (state.durationSec >= 0) {
          EventDuration(
            duration = state.durationSec,
            style = MaterialTheme.typography.bodyMedium,
          )
        }
      }
      EventSource(
        source = state.source,
        style = MaterialTheme.typography.bodyMedium,
      )
      EventDetectorName(
        detectorName = state.detector,
      )
      EventEventType(
        eventType = state.type,
      )
      EventDescription(
        description = state.description,
      )
      // Severity, the optional message and priority are all skipped when the alert state is
      // State.none.
      if (state.alertState.state != State.none) {
        AlertSeverityView(
          alertData = state.alertState,
        )
        // The spacer sits inside this check, so an empty message leaves no extra gap between
        // severity and priority.
        if (state.alertState.message.isNotEmpty()) {
          Spacer(modifier = Modifier.size(Margin.t))
          Text(text = state.alertState.message)
        }
        AlertPriorityView(
          priority = state.alertState.priority,
        )
      }
    }
  }

  companion object {

    /**
     * The Boolean returned by onAction is ignored here, so the click has no feedback path to the
     * row.
     */
    fun dispatchClick(
      onAction: (Action) -> Boolean,
      state: EventItemState,
    ) {
      onAction.invoke(Action.Click(state))
    }
  }
}
