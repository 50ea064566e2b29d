/*
 * Text helpers. TextMarquee is a single line that scrolls only when it overflows. OutlinedText
 * stacks two copies of the same text to draw an outline. RichTextField is a single-line outlined
 * field whose masking, keyboard and action key follow its arguments. Only a Password keyboard type
 * is masked, and only while isPasswordVisible is false; other types are never masked. With onDone
 * the action key is Done and calls onDone. Without it the key is Next, which has no handler here,
 * so Compose's default action for Next applies. An empty placeholder adds no placeholder slot.
 */
package com.pelrafen.utils.ui

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/** One line that scrolls when it does not fit. */
@Composable
fun TextMarquee(modifier: Modifier = Modifier, text: String) =
    Text(text, modifier.basicMarquee(), maxLines = 1)

/** White text with a black outline, readable over video. */
@Composable
fun OutlinedText(text: String, style: TextStyle) = Box {
    // Box draws children in order, so this black stroke, 4px wide with round joins, comes first.
    // The white fill drawn over it hides the inner half of the stroke and leaves a black rim.
    Text(text, style = style.copy(color = Color.Black, drawStyle = Stroke(width = 4f, join = StrokeJoin.Round)))
    // The same text and style filled white, drawn on top of the stroke.
    Text(text, style = style.copy(color = Color.White))
}

/**
 * An outlined one-line field. A Password field hides its text unless [isPasswordVisible];
 * with [onDone] the keyboard's action key calls it.
 */
@Composable
fun RichTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    isError: Boolean = false,
    isPasswordVisible: Boolean = false,
    onDone: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) = OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = Modifier.fillMaxWidth(),
    label = { Text(label) },
    placeholder = if (placeholder.isEmpty()) null else { { Text(placeholder) } },
    trailingIcon = trailing,
    isError = isError,
    singleLine = true,
    visualTransformation = if (keyboardType == KeyboardType.Password && !isPasswordVisible) PasswordVisualTransformation()
    else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next),
    keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
)
