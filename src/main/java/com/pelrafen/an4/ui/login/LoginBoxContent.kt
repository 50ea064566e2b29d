/*
 * Lays out the login box as a width-bounded, scrollable column centered in the available space.
 * The column holds an optional logo, a login-type switcher and the form for the selected type. A
 * faint label with the app name and version is pinned to the bottom. Choosing a type calls
 * model.setLoginType, while the form on screen is chosen from state.currentLoginType, which drives
 * a crossfade to the matching LoginTypeContent. The barcode launcher is passed through unchanged
 * to that content.
 */
package com.pelrafen.an4.ui.login

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrafen.an4.R
import com.pelrafen.utils.ui.SwipeToggleView
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import com.pelrafen.utils.ui.verticalScrollbar
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Builds the transition used when the login type changes: the new content fades in at the same
 * time as the old content fades out, using the default fade specs.
 */
private fun createFadeTransform(
    scope: AnimatedContentTransitionScope<*>,
): ContentTransform = scope.run { fadeIn() togetherWith fadeOut() }

internal class LoginBoxContent(
    private val state: LoginViewState,
    private val model: LoginModel,
    private val barcodeLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>
) {
    @Composable
    fun Content(scope: BoxWithConstraintsScope) {
        // The logo is only shown on tall portrait layouts
        val showLogo = scope.maxHeight > scope.maxWidth && scope.maxHeight > 600.dp

        // The scrollbar and the scroll modifier share one scroll state, so the bar tracks the
        // column's scroll position.
        val vertScroll = rememberScrollState()

        with(scope) {
            // widthIn comes before padding, so the 200 to 600dp bounds include the Margin.lx
            // padding. verticalScrollbar comes before verticalScroll, so it draws on the fixed
            // viewport instead of moving with the scrolled content.
            Column(
                modifier = Modifier
                    .widthIn(min = 200.dp, max = 600.dp)
                    .padding(Margin.lx)
                    .align(Alignment.Center)
                    .verticalScrollbar(state = vertScroll)
                    .verticalScroll(state = vertScroll),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(Margin.lx),
            ) {
                if (showLogo) {
                    Image(
                        painter = painterResource(R.mipmap.ic_launcher_foreground),
                        contentDescription = null,
                        modifier = Modifier.size(Size.lx),
                        contentScale = ContentScale.Fit,
                    )
                }

                // The switcher only appears when there are at least two types. With one type or
                // none, the form is shown on its own.
                if (state.loginTypes.size > 1) {
                    SwipeToggleView(
                        modifier = Modifier.height(Size.m),
                        selected = state.currentLoginType,
                        elements = state.loginTypes,
                        onItemSelect = { model.setLoginType(it) }
                    ) { Text(text = it.title) }
                }

                // Keyed on the current type, so a change of type swaps the whole form using the
                // fade transform.
                AnimatedContent(
                    targetState = state.currentLoginType,
                    transitionSpec = { createFadeTransform(this) },
                ) { type ->
                    LoginTypeContent(type, model, state, barcodeLauncher)
                }
            }

            // This label sits in the outer box scope, outside the scrolling column. It therefore
            // stays at the bottom center at half opacity whatever the scroll position. It is drawn
            // after the column, so it appears over the column where the two overlap.
            Text(
                modifier = Modifier
                    .alpha(0.5f)
                    .align(Alignment.BottomCenter)
                    .padding(Margin.m),
                text = stringResource(R.string.app_name) + " 4.6.1(18)",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onBackground
            )
        }
    }
}
