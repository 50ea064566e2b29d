/*
 * Draws an alert badge: a rounded background in the theme's error color that holds a notification
 * icon and, when more than one alert is pending, the count beside it. The count comes from the
 * constructor and stays fixed for the instance, so showing a different count needs a new
 * AlertsItemContent.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.NotificationImportant
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.theme.Font
import com.pelrafen.utils.ui.theme.Margin

internal class AlertsItemContent(
    private val alertsCount: Int
) {

    @Composable
    fun Content() {
        // Padding is Margin.S on the sides and Margin.T on top and bottom, with Margin.T between
        // the icon and the count. CircleShape fully rounds the ends, so the background stretches
        // into a pill when the count appears.
        Row(
            modifier = Modifier
                .background(color = MaterialTheme.colorScheme.error, shape = CircleShape)
                .padding(horizontal = Margin.S, vertical = Margin.T),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Margin.T)
        ) {
            // The null contentDescription makes accessibility services skip the icon, which leaves
            // the count text as the only readable part.
            Icon(
                modifier = Modifier.size(Margin.Mx),
                imageVector = iconz.NotificationImportant,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onError
            )
            // The count is only shown when there is more than one alert
            AnimatedVisibility(
                visible = alertsCount > 1,
            ) {
                // For example, a count of 3 shows "3", while a count of 1, 0 or any negative
                // number leaves only the icon.
                Text(
                    text = alertsCount.toString(),
                    color = MaterialTheme.colorScheme.onError,
                    fontSize = Font.S,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }

}
