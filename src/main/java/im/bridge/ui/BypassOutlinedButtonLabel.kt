/*
 * Picks the button text from the shared probing flag; reading its value during composition makes
 * the label recompose whenever the flag changes.
 */
package im.bridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Текст кнопки «Проверка…» / «Подобрать лучший». */
@Composable
internal fun RowScope.BypassOutlinedButtonLabel(isProbing: MutableState<Boolean>) {
    Text(
        if (isProbing.value) "Проверка…" else "Подобрать лучший",
        fontSize = 12.sp,
    )
}
