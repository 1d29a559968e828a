package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository
import im.bridge.database.MessageDeliveryStatus
import im.bridge.ui.ColorThemeConfig

/**
 * Forward-target picker: lists every conversation and, on tap, copies the pending messages into
 * the chosen one.
 */
class AppKtChatRoom31229(
    private val theme: ColorThemeConfig,
    private val allConversations: State<List<ChatConversation>>,
    private val fwdTargetMsgs: List<ChatMessage>,
    private val chatRepository: ChatRepository,
    private val userJid: String,
    private val fwdImg: String,
    private val showForwardDialog: MutableState<Boolean>,
    private val selectedMessages: MutableState<Set<ChatMessage>>,
    private val forwardingImageSource: MutableState<String>,
    private val fullScreenImageUrl: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Height is capped at 340dp so a long conversation list scrolls inside the LazyColumn
        // instead of growing the dialog.
        Column(Modifier.fillMaxWidth().heightIn(max=340.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                        Text("Выберите получателя:", fontSize = 14.sp, color = theme.text.copy(alpha=0.7f), modifier = Modifier.padding(bottom = 8.dp))
                                        // Keyed on the State holder, not its value; the list is
                                        // read inside the lambda, so conversation changes still
                                        // show without rebuilding it.
                                        val lazyListContent: LazyListScope.() -> Unit = remember(allConversations, fwdTargetMsgs, chatRepository, userJid, fwdImg, theme) {
                                            val lambda: LazyListScope.() -> Unit = {
                                                items(allConversations.value) { targetConv ->
                                                    Row(Modifier.fillMaxWidth().clickable {
                                                        // Each copy gets a new id of the form
                                                        // fwd_<millis>_<1000..9999>, is marked outgoing,
                                                        // forwarded and SENDING, and is sent as this user.
                                                        // Its image URL is cleared when fwdImg is non-empty.
                                                        fwdTargetMsgs.forEach { msg ->
                                                            chatRepository.saveMessage(targetConv.id, msg.copy(id = "fwd_${System.currentTimeMillis()}_${(1000..9999).random()}", senderJid = userJid, isOutgoing = true, status = MessageDeliveryStatus.SENDING, isForwarded = true, imageUrl = if (fwdImg.isNotEmpty()) "" else msg.imageUrl))
                                                        }
                                                        // Runs only after every copy is saved: closes the
                                                        // dialog and clears both the selection and the
                                                        // forwarded image source.
                                                        showForwardDialog.value = false; selectedMessages.value = emptySet(); forwardingImageSource.value = ""
                                                    }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                                        // Avatar shows the first character of the name in
                                                        // upper case; an empty name gives an empty circle.
                                                        Box(Modifier.size(40.dp).clip(CircleShape).background(theme.accent.copy(alpha=0.15f)), contentAlignment = Alignment.Center) { Text(targetConv.name.take(1).uppercase(), color = theme.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                                                        Spacer(Modifier.width(12.dp))
                                                        Text(targetConv.name, color = theme.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                                    }
                                                }
                                            }
                                            lambda
                                        }
                                        LazyColumn(content = lazyListContent)
                                    }
    }
}
