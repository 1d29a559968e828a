/*
 * Shows the forward dialog's bold 18sp title, worded by what is being forwarded.
 */
package im.bridge.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import im.bridge.database.ChatMessage
import im.bridge.ui.ColorThemeConfig

internal class ForwardDialogTitle(
    private val fwdImg: String?,
    private val fwdTargetMsgs: List<ChatMessage>,
    private val theme: ColorThemeConfig
) {
    @Composable
    operator fun invoke() {
        // An image wins; otherwise the count appears only above one message, so 3 gives "Переслать
        // 3 сообщений" while 0 or 1 gives the singular title.
        Text(if (fwdImg != null) "Переслать фотографию" else if (fwdTargetMsgs.size > 1) "Переслать ${fwdTargetMsgs.size} сообщений" else "Переслать сообщение", color = theme.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
