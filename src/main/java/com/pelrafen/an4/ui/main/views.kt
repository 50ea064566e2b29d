/*
 * Jetpack Compose building blocks for the main screen: navigation rows, list item cards, an
 * account card with avatar, login badge and action buttons, domain cards, a labelled divider and a
 * warning card. Most of them are stateless. They take plain values plus lambdas or composable
 * slots, so the caller owns the state and decides what each click does. AccountView is a frame
 * that lays out slots filled by AccountIconView, AccountActionIconButton and
 * AccountActionTextButton. NavItemRow reuses DividerWithText for header targets. The @Preview
 * functions build sample instances for the IDE preview only.
 */
package com.pelrafen.an4.ui.main

import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.DragIndicator
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.rememberAsyncImagePainter
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.Colorify
import com.pelrafen.an4.ui.utils.Header
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.navigation.NavigationItemIcon
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.cloud.LoginProvider
import com.pelrafen.utils.ui.ListItemPro
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import com.google.accompanist.flowlayout.FlowCrossAxisAlignment
import com.google.accompanist.flowlayout.FlowRow
import com.google.accompanist.flowlayout.MainAxisAlignment

/**
 * Shows a drawable through a classic ImageView hosted in Compose. The factory runs once, creating
 * the view. The update block runs again when imageId changes, so a new id replaces the image
 * instead of the first one staying on screen.
 */
@Composable
fun LegacyImage(modifier: Modifier = Modifier, @DrawableRes imageId: Int) {
    AndroidView(
        modifier = modifier,
        factory = { context -> ImageView(context).apply { setImageResource(imageId) } },
        update = { imageView -> imageView.setImageResource(imageId) },
    )
}

@Composable
fun NavItemRow(
    item: NavTarget,
    editMode: Boolean = false,
    onClick: () -> Unit = {},
    selected: Boolean = false,
) {
    // A Header target becomes a labelled divider with no click or icon. Every other NavTarget
    // becomes a clickable list row.
    when (item) {
        is Header -> {
            DividerWithText(modifier = Modifier.padding(top = Margin.l), textId = item.name)
        }

        else -> {
            // The leading icon colour comes from Colorify using the item's name resource, so each
            // target keeps the same colour across recompositions.
            ListItemPro(
                headlineText = stringResource(item.name),
                onClick = onClick,
                enabled = selected,
                leading = {
                    val context = LocalContext.current
                    val color = Color(Colorify.getColor(context, item.name, 1f, 0.8f))
                    NavigationItemIcon(Modifier.size(Size.t), item, color)
                },
                trailingContent = {
                    if (editMode) {
                        // The drag handle is drawn only in edit mode, at half opacity. Outside
                        // edit mode the trailing slot stays empty.
                        Icon(
                            iconz.DragIndicator,
                            contentDescription = "Localized description",
                            modifier = Modifier
                                .size(Margin.lx)
                                .alpha(0.5f)
                        )
                    }
                },
                modifier = Modifier.height(Size.m)
            )
        }
    }
}

/**
 * A titled card row with optional coloured link buttons under the subtitle. The three link lists
 * are matched by index. Example: with 3 paths, 2 callbacks and 1 colour, the third button does
 * nothing on click, and the second and third use Color.Unspecified.
 */
@Composable
fun ListItemView(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    item: MainState.ListItem,
    linksPaths: List<String> = emptyList(),
    onLinkClick: List<(MainState.ListItem) -> Unit> = emptyList(),
    onLinkColors: List<Color> = emptyList(),
    trailing: (@Composable (id: Long) -> Unit)? = null,
) {
    Surface(
        modifier = Modifier.then(modifier),
        shape = MaterialTheme.shapes.medium
    ) {
        ListItem(
            headlineContent = { Text(text = item.title) },
            supportingContent = {
                Column {
                    Text(item.subtitle)
                    // The item's links (its menu actions), each in its colour.
                    Row {
                        // One TextButton is made per path, so linksPaths alone decides how many
                        // buttons appear. The other two lists may be shorter without throwing,
                        // because getOrNull and getOrElse guard the index.
                        linksPaths.forEachIndexed { i, text ->
                            TextButton(onClick = { onLinkClick.getOrNull(i)?.invoke(item) }) {
                                Text(text, color = onLinkColors.getOrElse(i) { Color.Unspecified })
                            }
                        }
                    }
                }
            },
            trailingContent = if (trailing != null) {
                { trailing(item.id) }
            } else null,
            tonalElevation = Margin.lx,
            modifier = Modifier.clickable(onClick = onClick)
        )
    }
}

/**
 * A round filled icon button for the account action row. The content colour defaults to the
 * matching "on" colour of the container, so changing only containerColor keeps the icon readable.
 */
@Composable
fun AccountActionIconButton(
    onClick: () -> Unit,
    imageVector: ImageVector,
    containerColor: Color = MaterialTheme.colorScheme.surfaceBright,
    contentColor: Color = contentColorFor(containerColor),
) {
    IconButton(
        onClick = onClick,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        )
    ) {
        Icon(imageVector, contentDescription = null)
    }
}

/**
 * A full-width button laid out as icon, then title and optional subtitle, then an optional
 * trailing slot.
 */
@Composable
fun AccountActionTextButton(
    onClick: () -> Unit,
    imageVector: ImageVector,
    text: String,
    subtitle: String = "",
    trailing: (@Composable () -> Unit)? = null
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.elevatedButtonColors()
    ) {
        Icon(imageVector, contentDescription = null)
        Spacer(Modifier.size(Margin.mx))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text, maxLines = 1)
            // An empty subtitle is skipped entirely, so single-line buttons stay compact.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The weighted spacer takes all leftover width, pushing the trailing content to the right
        // edge. This works because Button content runs in a RowScope.
        Spacer(Modifier.weight(1f))
        trailing?.invoke()
    }
}

/**
 * A circular avatar with an optional login-provider badge at its bottom-right corner.
 */
@Composable
fun AccountIconView(state: MainState) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier.size(Size.l)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.secondaryContainer,
        ) {
            // The avatar source is picked by priority: a non-empty URL, loaded asynchronously by
            // Coil, then a local bitmap, then the default account vector. Only the bitmap gets
            // inner padding.
            if (state.accountIconUrl.isNotEmpty()) {
                Image(
                    painter = rememberAsyncImagePainter(state.accountIconUrl),
                    contentDescription = null,
                )
            } else if (state.accountIcon != null) {
                Image(
                    bitmap = state.accountIcon.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.padding(Margin.spacing),
                )
            } else {
                Image(
                    imageVector = iconz.AccountCircle,
                    contentDescription = null,
                )
            }
        }
        // Badge of the external login provider, if it has one
        val icon: Painter? = when (state.loginProvider) {
            LoginProvider.Unknown, LoginProvider.AxxonNet -> null
            LoginProvider.Google -> painterResource(R.drawable.ic_google_g_logo)
            LoginProvider.VKontakte, LoginProvider.Facebook -> null
        }
        if (icon != null) {
            // The badge is a smaller circle drawn last in the Box, so it sits on top of the
            // avatar.
            Surface(
                modifier = Modifier
                    .size(Size.t)
                    .align(Alignment.BottomEnd),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier.padding(Margin.s),
                )
            }
        }
    }
}

/**
 * A card frame for account details. The header lists title, version, address and cloud URL, with
 * slots for the avatar and an info button. A divider separates it from a centred, wrapping row of
 * action buttons supplied by the caller.
 */
@Composable
fun AccountView(
    modifier: Modifier = Modifier,
    title: String,
    version: String,
    address: String,
    cloudUrl: String,
    underlined: Boolean = false,
    actionsButtons: @Composable () -> Unit,
    iconView: @Composable () -> Unit,
    infoButton: @Composable () -> Unit,
) {
    Card(
        modifier = Modifier.then(modifier),
        colors = CardDefaults.cardColors().copy(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        ListItem(
            headlineContent = { Text(title) },
            supportingContent = {
                FlowRow(
                    mainAxisAlignment = MainAxisAlignment.Start,
                    mainAxisSpacing = Margin.s,
                    crossAxisAlignment = FlowCrossAxisAlignment.Start,
                    crossAxisSpacing = Margin.s,
                ) {
                    // The version is never underlined. The underlined flag applies only to the
                    // address and cloud entries.
                    AccountInfoItem(title = "Version", text = version)
                    AccountInfoItem(
                        title = "Address",
                        text = address,
                        underlined = underlined,
                    )
                    AccountInfoItem(
                        title = "Cloud",
                        text = cloudUrl,
                        underlined = underlined,
                    )
                }
            },
            trailingContent = infoButton,
            leadingContent = {
                iconView()
            },
            modifier = Modifier.padding(Margin.s),
        )
        Divider()
        // FlowRow wraps the action buttons onto extra lines when they do not fit the card width,
        // keeping each line centred.
        FlowRow(
            mainAxisAlignment = MainAxisAlignment.Center,
            mainAxisSpacing = Margin.s,
            crossAxisAlignment = FlowCrossAxisAlignment.Center,
            crossAxisSpacing = Margin.s,
            modifier = Modifier.padding(Margin.s),
        ) {
            actionsButtons()
        }
    }
}

/**
 * A horizontal rule with a label in the middle. Both dividers have weight 1, so they split the
 * width left over after the text equally and keep the label centred.
 */
@Composable
fun DividerWithText(modifier: Modifier = Modifier, @StringRes textId: Int) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier.then(modifier)
    ) {

        Divider(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = Margin.s)
        )

        Text(
            text = stringResource(id = textId),
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )

        Divider(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = Margin.s),
        )
    }
}

/**
 * One "label value" pair for the account card. A FlowRow is used so that a long value such as a
 * URL wraps below its label instead of being cut off.
 */
@Composable
private fun AccountInfoItem(
    modifier: Modifier = Modifier,
    title: String,
    text: String,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    underlined: Boolean = false
) = FlowRow(
    mainAxisAlignment = MainAxisAlignment.Start,
    mainAxisSpacing = Margin.s,
    crossAxisAlignment = FlowCrossAxisAlignment.Start,
    crossAxisSpacing = Margin.s,
    modifier = Modifier.then(modifier)
) {
    // The label is drawn at half opacity to set it apart from the value, which uses full-strength
    // text in the same style.
    Text(
        modifier = Modifier.alpha(alpha = 0.5f),
        text = title,
        style = style
    )
    Text(
        text = text,
        style = style,
        textDecoration = if (underlined) TextDecoration.Underline else TextDecoration.None
    )
}

/**
 * Preview of three ListItemView rows that differ only in the last two ListItem constructor flags.
 * No links are passed, so the link row stays empty.
 */
@Preview
@Composable
private fun PreviewListItemView() = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    ListItemView(onClick = {}, item = MainState.ListItem(0, "title", "subtitle", false, false))
    ListItemView(onClick = {}, item = MainState.ListItem(0, "title", "subtitle", true, false))
    ListItemView(onClick = {}, item = MainState.ListItem(0, "title", "subtitle", true, true))
}

/**
 * Preview of DomainView inside a box 150dp wide, showing how title, subtitle and both slots behave
 * in a narrow space.
 */
@Preview
@Composable
private fun PreviewDomainView() = Box(
    contentAlignment = Alignment.TopStart,
    modifier = Modifier
        .width(150.dp)
) {
    DomainView(
        title = "Domain title",
        subtitle = "domainSubtitle",
        leading = {
            Icon(
                imageVector = Icons.Filled.SettingsInputAntenna,
                contentDescription = null
            )
        },
        trailing = {
            Icon(
                Icons.Filled.Close,
                contentDescription = stringResource(R.string.error_toolbar_close)
            )
        },
        onClick = {}
    )
}

/**
 * Two DomainView states side by side: unselected with an up-arrow trailing icon, and selected with
 * a check icon tinted in the primary colour.
 */
@Preview
@Composable
private fun PreviewDropDownSelector() = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    DomainView(
        title = "title",
        subtitle = "subtitle",
        selected = false,
        onClick = {},
        trailing = {
            Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
        }
    )
    DomainView(
        title = "title",
        subtitle = "subtitle",
        selected = true,
        onClick = {},
        trailing = {
            Icon(
                Icons.Rounded.CheckCircle,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    )
}

/**
 * A full-width card row made of an optional leading slot, title and subtitle, a flexible gap, and
 * an optional trailing slot. The card is at least Size.m tall, so rows line up even with short
 * text.
 */
@Composable
fun DomainView(
    title: String,
    subtitle: String = "",
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    leading: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Card(modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = Size.m)
    ) {
        // The clickable modifier comes after the padding, so only the inner content area reacts to
        // taps, not the padded margin.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .padding(vertical = Margin.s, horizontal = Margin.l)
                .then(
                    onClick?.let {
                        // A null onClick adds no clickable modifier, so the row has no ripple and
                        // no click semantics.
                        Modifier.clickable(onClick = it)
                    } ?: Modifier
                )
        ) {
            // The slots are invoked with this RowScope, so callers can use weight or align inside
            // them.
            leading?.invoke(this)
            // The gap after the leading slot is always added, even when leading is null.
            Spacer(modifier = Modifier.width(Margin.s))
            Column {
                Text(title)
                // The subtitle Text is always placed, even when it is empty.
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }

            // The weighted spacer pushes the trailing slot against the right edge of the card.
            Spacer(modifier = Modifier.weight(1f))
            trailing?.invoke(this)
        }
    }
}

/**
 * Preview of AccountView filled with sample data: four action icon buttons, with the last one
 * given a primary container colour, a default avatar vector and an info button.
 */
@Preview
@Composable
fun PreviewAccountView() {
    AccountView(
        title = "Вася пупкин",
        version = "version 1.0.0.0",
        address = "address",
        cloudUrl = "http://sample_url.ru",
        underlined = true,
        actionsButtons = {
            AccountActionIconButton(
                onClick = { },
                imageVector = iconz.DarkMode
            )
            AccountActionIconButton(
                onClick = { },
                imageVector = iconz.Settings
            )
            AccountActionIconButton(
                onClick = { },
                imageVector = iconz.Info
            )
            AccountActionIconButton(
                onClick = {},
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                imageVector = iconz.Logout
            )
        },
        iconView = {
            Image(
                imageVector = iconz.AccountCircle,
                contentDescription = null,
            )
        },
        infoButton = {
            Button(
                onClick = {},
                content = { Text(text = "Перейти в облако") }
            )
        }
    )
}

/**
 * A warning card drawn in error container colours, with a thin border in the content colour at 30%
 * opacity. It shows a single localised message with Margin.l padding.
 */
@Composable
private fun LegacyVersionWarningView() {
    Card(
        colors = CardDefaults.cardColors().copy(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer
        ),
        border = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.3f),
        )
    ) {
        Text(
            text = stringResource(id = R.string.home_showDeprecatedVersion),
            modifier = Modifier.padding(Margin.l),
        )
    }
}
