/*
 * Draws one row of a lazy list of conversations: an avatar, a gap and the name, with the whole row
 * clickable. A tap runs a remembered BridgeShareLauncher, which starts shareIncomingContent for
 * this row's conversation in coroutineScope. The other constructor values are passed through to
 * the launcher unchanged.
 */
package im.bridge.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.SharedContent
import im.bridge.ui.BridgeAvatar
import im.bridge.ui.ColorThemeConfig
import kotlinx.coroutines.CoroutineScope

class BridgeAppConversationItem(
    private val items: List<ChatConversation>,
    private val coroutineScope: CoroutineScope,
    private val incomingSharedContent: SharedContent,
    private val chatRepository: ChatRepository,
    private val mediaPicker: PlatformMediaPicker,
    private val onClearSharedContent: (() -> Unit)?,
    private val connectionConfig: MutableState<ServerConnectionConfig>,
    private val activeConversation: MutableState<ChatConversation?>,
    private val themeConfig: ColorThemeConfig,
) {
    /**
     * Needs a LazyItemScope receiver, so it is called from inside a lazy list item. idx must be
     * within items, or items[idx] throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun LazyItemScope.invoke(idx: Int) {
        val conv = items[idx]
        // padding comes after clickable in the chain, so the 4dp and 10dp insets lie inside the
        // tap area.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick =
                            remember(
                                coroutineScope,
                                incomingSharedContent,
                                chatRepository,
                                conv,
                                mediaPicker,
                                onClearSharedContent,
                            ) {
                                // A new launcher is built only when one of the six keys changes.
                                // connectionConfig and activeConversation are not keys, so the
                                // launcher keeps the MutableState objects from the composition
                                // that built it and reads their values when a tap runs.
                                BridgeShareLauncher(
                                    coroutineScope,
                                    incomingSharedContent,
                                    chatRepository,
                                    conv,
                                    mediaPicker,
                                    onClearSharedContent,
                                    connectionConfig,
                                    activeConversation,
                                )
                            },
                    ).padding(horizontal = 4.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 40dp avatar plus the 12dp spacer place the name 52dp from the row's inner start
            // edge.
            BridgeAvatar(
                avatarUrl = conv.avatarUrl,
                displayName = conv.displayName,
                theme = themeConfig,
                avatarSize = 40.dp,
                fontSize = 16.sp,
                isChannel = conv.isGroup,
            )
            Spacer(Modifier.width(12.dp))
            // The name uses themeConfig.text, the same colour as the share label.
            Text(
                conv.displayName,
                color = themeConfig.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
