/*
 * Applies a rename from the dialog. A non-blank title goes to the repository for this conversation
 * and topic, the version counter is bumped, and the dialog state is cleared.
 */
package im.bridge.app

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.database.ChatTopic
import im.bridge.ui.ColorThemeConfig

/**
 * Confirm button of the rename-topic dialog: saves a non-blank title and closes the dialog.
 */
internal class RenameTopicConfirmButton(
    private val chatRepository: ChatRepository,
    private val conversation: ChatConversation,
    private val topic: ChatTopic,
    private val chatTopicsVersion: MutableState<Int>,
    private val topicToRename: MutableState<ChatTopic?>,
    private val theme: ColorThemeConfig,
    private val renameTopicTitle: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The title is read at click time; bumping the version makes the topic list reload.
        val onClick = remember(chatRepository, conversation, topic, chatTopicsVersion, topicToRename) {
            {
                // A blank or whitespace-only title, e.g. "  ", skips the rename entirely but still
                // closes the dialog below.
                if (renameTopicTitle.value.isNotBlank()) {
                    // Only the blank check is applied, so the title is saved as typed, surrounding
                    // spaces included.
                    chatRepository.renameTopic(conversation.id, topic.id, renameTopicTitle.value)
                    chatTopicsVersion.value = chatTopicsVersion.value + 1
                }
                // Runs on every click, saved or not, so confirming always closes the dialog.
                topicToRename.value = null
            }
        }
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(containerColor = theme.accent),
            content = { Text("Переименовать") },
        )
    }
}
