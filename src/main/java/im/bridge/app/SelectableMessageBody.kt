/*
 * Shows a message body as selectable text inside a scrolling box with a capped height, so a long
 * body can be read and partly selected without the view growing past 420dp.
 */
package im.bridge.app

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.bridge.database.ChatMessage
import im.bridge.ui.ColorThemeConfig

class SelectableMessageBody(
    private val msg: ChatMessage,
    private val theme: ColorThemeConfig,
) {
    @Composable
    operator fun invoke() {
        SelectionContainer {
            Text(
                msg.body,
                modifier =
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                color = theme.text,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
        }
    }
}
