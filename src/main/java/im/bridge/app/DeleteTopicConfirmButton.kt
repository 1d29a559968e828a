/*
 * A red confirm button that deletes one topic from a conversation when clicked. Its click handler
 * calls ChatRepository.deleteTopic, bumps the chatTopicsVersion counter and closes the dialog by
 * clearing topicToDelete; the order keeps selection valid before the topic disappears.
 */
package im.bridge.app

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.database.ChatTopic

class DeleteTopicConfirmButton(
    private val selectedTopicId: MutableState<String?>,
    private val topic: ChatTopic,
    private val chatRepository: ChatRepository,
    private val conversation: ChatConversation,
    private val chatTopicsVersion: MutableState<Int>,
    private val topicToDelete: MutableState<ChatTopic?>
) {
    @Composable
    operator fun invoke() {
        // Keying remember on all six inputs rebuilds the lambda whenever any of them is replaced,
        // so a click never acts on a stale topic or repository.
        Button(onClick = remember(selectedTopicId, topic, chatRepository, conversation, chatTopicsVersion, topicToDelete) { {
                                                            // The selection is cleared only when it points at
                                                            // the topic being deleted; a different selected
                                                            // topic is left alone.
                                                            if (selectedTopicId.value == topic.id) selectedTopicId.value = null
                                                            chatRepository.deleteTopic(conversation.id, topic.id)
                                                            // Incrementing the counter changes observed Compose
                                                            // state, so composables that read chatTopicsVersion
                                                            // recompose after the deletion.
                                                            chatTopicsVersion.value++
                                                            topicToDelete.value = null
                                                        } }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFef4444))) { Text("Удалить", color = Color.White) }
    }
}
