/*
 * List pieces: a clickable Material row, a placeholder for an empty list and an assist chip. Each
 * accepts paired parameter names whose defaults chain (title to headlineText, icon to leading,
 * trail to trailingContent, tip to title to text). The last name in a chain is the one drawn, so
 * an explicit value there overrides the earlier names. A row is highlighted with the secondary
 * container colour only when enabled, which defaults to selected. The chip calls its closeIcon
 * lambda during composition, and a null result means no trailing icon. contentColor tints only the
 * label and the leading icon, and an unspecified colour keeps the defaults.
 */
package com.pelrafen.utils.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

/**
 * A clickable list row: title (or headlineText), an optional caption, leading icon and trailing slot.
 * A selected (or enabled) row is highlighted. The callers use the paired names for the same slots.
 */
@Composable
fun ListItemPro(
    modifier: Modifier = Modifier,
    title: String = "",
    headlineText: String = title,
    caption: String = "",
    textColor: Color = Color.Unspecified,
    selected: Boolean = false,
    enabled: Boolean = selected,
    icon: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = icon,
    trail: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = trail,
    onClick: () -> Unit,
) = ListItem(
    headlineContent = { Text(headlineText, color = textColor) },
    modifier = modifier.clickable(onClick = onClick),
    supportingContent = if (caption.isEmpty()) null else { { Text(caption) } },
    leadingContent = leading,
    trailingContent = trailingContent,
    colors = if (enabled) ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    else ListItemDefaults.colors(),
)

/** The placeholder of an empty list: an icon, a text (tip, title or text) and optional content; centred in [scope]. */
@Composable
fun EmptyView(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tip: String = "",
    title: String = tip,
    text: String = title,
    scope: BoxScope? = null,
    content: (@Composable () -> Unit)? = null,
) = Column(
    (scope?.run { Modifier.align(Alignment.Center) } ?: Modifier).then(modifier).padding(Margin.L),
    Arrangement.spacedBy(Margin.M),
    Alignment.CenterHorizontally,
) {
    // The Column modifier puts Modifier.align(Center) first when a BoxScope is given, then the
    // caller's modifier, then 24.dp padding. The icon is 48.dp (Size.Ms) in the outline colour. It
    // has no content description, so accessibility services read only the text below.
    Icon(icon, contentDescription = null, Modifier.size(Size.Ms), tint = MaterialTheme.colorScheme.outline)
    // text defaults to title, which defaults to tip. A caller who gives only tip sees tip, and a
    // caller who gives both tip and text sees text.
    Text(text, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    // Optional extra content, such as a button, goes under the text with the same 16.dp spacing;
    // when it is null nothing is added.
    content?.invoke()
}

/** A chip; a [closeIcon] that gives an icon shows it, and a click on it calls [onCloseClicked]. */
@Composable
fun Chip(
    text: String,
    onClick: () -> Unit,
    closeIcon: (() -> ImageVector?)? = null,
    onCloseClicked: () -> Unit = {},
    leadingIcon: (() -> ImageVector)? = null,
    contentColor: Color = Color.Unspecified,
) = AssistChip(
    onClick = onClick,
    label = { Text(text) },
    leadingIcon = leadingIcon?.let { { Icon(it(), contentDescription = null) } },
    trailingIcon = closeIcon?.invoke()?.let { { Icon(it, contentDescription = null, Modifier.clickable(onClick = onCloseClicked)) } },
    colors = if (contentColor.isSpecified) AssistChipDefaults.assistChipColors(labelColor = contentColor, leadingIconContentColor = contentColor)
    else AssistChipDefaults.assistChipColors(),
)
