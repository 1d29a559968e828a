/*
 * Draws a borderless BasicTextField with its own decoration: a placeholder over the text while it
 * is empty, and a 1 dp line under it. lineColor also paints the cursor. BridgeTextField is the
 * single-line form that always passes a submit action.
 */
package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Underlined text field of the chat room's dialogs: the placeholder shows while it is empty, and
 * the keyboard's done action calls [onSubmit] when one is given.
 */
@Composable
internal fun UnderlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean = true,
    textColor: Color,
    placeholderColor: Color,
    lineColor: Color,
    onSubmit: (() -> Unit)? = null,
) {
    // The keyboard shows Done only when onSubmit is given. Otherwise the action is Default and
    // onDone has nothing to call.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = singleLine,
        textStyle = TextStyle(color = textColor, fontSize = 15.sp),
        cursorBrush = SolidColor(lineColor),
        keyboardOptions = KeyboardOptions(imeAction = if (onSubmit != null) ImeAction.Done else ImeAction.Default),
        keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
        decorationBox = { innerTextField ->
            Column {
                Box {
                    // The placeholder and the input share one Box, so they overlap, and the
                    // placeholder disappears with the first character typed.
                    if (value.isEmpty()) Text(placeholder, color = placeholderColor, fontSize = 15.sp)
                    innerTextField()
                }
                Spacer(Modifier.height(4.dp))
                // Draws the underline, 4 dp below the text, as a full-width box in lineColor.
                Box(Modifier.fillMaxWidth().height(1.dp).background(lineColor))
            }
        },
    )
}

/** The single-line form of [UnderlinedTextField] that is submitted from the keyboard. */
@Composable
internal fun BridgeTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    textColor: Color,
    placeholderColor: Color,
    lineColor: Color,
    onSubmit: () -> Unit,
) = UnderlinedTextField(value, onValueChange, placeholder, true, textColor, placeholderColor, lineColor, onSubmit)
