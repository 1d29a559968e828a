/*
 * Renders the body of a dialog for adding members to a chat conversation. It has a search field
 * bound to memberSearchQuery, a scrollable list of filteredContacts each with an add button, and a
 * free-form address field bound to customJidInput. The caller owns every MutableState and supplies
 * filteredContacts already filtered, so typing here only updates the query and the caller
 * recomputes the list. Both add paths take the same route: when chatRepository.isRealGroup accepts
 * the conversation, addGroupMemberRequest is launched in coroutineScope with groupError passed
 * along; otherwise chatRepository.addGroupMember is called directly. Either way
 * showAddMemberDialog is set to false at once, without waiting for the launched request.
 */
package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.bridgeButtonColors
import im.bridge.ui.lightField
import im.bridge.ui.WhatsAppSearchIcon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * existingContacts is read only to pick the empty-list message, and accountDomain feeds both the
 * address placeholder and the domain that is appended to bare names.
 */
@Composable
internal fun ChatRoomAddMemberContent(
    theme: ColorThemeConfig,
    memberSearchQuery: MutableState<String>,
    filteredContacts: List<Pair<String, String>>,
    chatRepository: ChatRepository,
    conversation: ChatConversation,
    coroutineScope: CoroutineScope,
    existingContacts: List<Pair<String, String>>,
    groupError: MutableState<String>,
    showAddMemberDialog: MutableState<Boolean>,
    accountDomain: String,
    customJidInput: MutableState<String>,
) {
    // The 420dp cap bounds the whole dialog body, so the contact list below must share that height
    // with the search and address rows.
    val modifier =
        Modifier
            .fillMaxWidth()
            .heightIn(
                max = 420.dp,
            )
    Column(modifier = modifier) {
        val baseModifier = Modifier.fillMaxWidth()
        // Dark themes use a fixed color constant for the search background, while light themes
        // take lightField() from the theme.
        val background = theme.run { if (isDark) Color(0xFF262D31) else lightField() }
        val searchFieldModifier =
            baseModifier
                .clip(RoundedCornerShape(10.dp))
                .background(color = background)
                .padding(
                    horizontal = 10.dp,
                    vertical = 8.dp,
                )
        // The Box draws the rounded, padded background itself, because the text field inside has
        // no decoration of its own.
        Box(modifier = searchFieldModifier) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                WhatsAppSearchIcon(
                    tint = theme.text.copy(alpha = 0.5f),
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(8.dp))
                val onValueChange: (String) -> Unit = {
                    memberSearchQuery.value = it
                }
                val textStyle =
                    TextStyle(
                        color = theme.text,
                        fontSize = 14.sp,
                    )
                // The decorationBox only draws the inner field, so the field shows no Material
                // outline or label. weight(1f) gives it the row's width left over after the icon
                // and the clear button.
                BasicTextField(
                    modifier = Modifier.weight(weight = 1.0f),
                    value = memberSearchQuery.value,
                    onValueChange = onValueChange,
                    singleLine = true,
                    textStyle = textStyle,
                    decorationBox = { innerTextField -> innerTextField() },
                )
                // The clear button appears only when the query holds a non-whitespace character.
                // Tapping it resets the query to an empty string, and the caller then recomputes
                // filteredContacts.
                if (!memberSearchQuery.value.isBlank()) {
                    Text(
                        text = "\u2715",
                        color = theme.text.copy(alpha = 0.5f),
                        fontSize = 14.sp,
                        modifier =
                            Modifier
                                .clickable(
                                    onClick = { memberSearchQuery.value = "" },
                                ).padding(horizontal = 4.dp),
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // weight with fill = false lets this box shrink to its content instead of taking all
        // remaining space. heightIn still keeps it between 100dp and 220dp, which leaves room for
        // the address row under the 420dp cap.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(weight = 1.0f, fill = false)
                    .heightIn(
                        min = 100.dp,
                        max = 220.dp,
                    ),
        ) {
            // When nothing matches, an empty existingContacts means there were no candidates to
            // begin with, so the message says all contacts are already in the group. Otherwise it
            // says the contact was not found.
            if (filteredContacts.isEmpty()) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(
                                vertical = 16.dp,
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text =
                            if (existingContacts.isEmpty()) {
                                "Все контакты уже в группе"
                            } else {
                                "Контакт не найден"
                            },
                        color = theme.text.copy(alpha = 0.55f),
                        fontSize = 13.sp,
                    )
                }
            } else {
                LazyColumn(
                    content = {
                        items(filteredContacts) { (jid, profileName) ->
                            val title = profileName.ifBlank { jid }
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = title,
                                    color = theme.text,
                                    fontSize = 14.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(weight = 1.0f),
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // The button's fixed 34dp height and tight padding keep each row
                                // compact inside the 220dp list box.
                                Button(
                                    modifier =
                                        Modifier.height(34.dp),
                                    contentPadding =
                                        PaddingValues(
                                            horizontal = 12.dp,
                                            vertical = 6.dp,
                                        ),
                                    colors =
                                        bridgeButtonColors(
                                            theme,
                                        ),
                                    onClick = {
                                        if (chatRepository.isRealGroup(
                                                conversation,
                                            )
                                        ) {
                                            // launch returns immediately, so the dialog is closed
                                            // on the next line before the request finishes. Any
                                            // failure can only reach the user through groupError.
                                            coroutineScope.launch {
                                                addGroupMemberRequest(
                                                    chatRepository,
                                                    conversation,
                                                    jid,
                                                    groupError,
                                                )
                                            }
                                        } else {
                                            // In this branch the member is added with a plain call
                                            // on the click, outside any coroutine.
                                            chatRepository.addGroupMember(conversation.id, jid)
                                        }
                                        showAddMemberDialog.value = false
                                    },
                                    shape = RoundedCornerShape(6.dp),
                                ) { Text("+", fontSize = 13.sp) }
                            }
                        }
                    },
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The placeholder shows the expected user@domain form using the account's own domain.
            OutlinedTextField(
                modifier =
                    Modifier
                        .weight(weight = 1.0f),
                value = customJidInput.value,
                onValueChange = { customJidInput.value = it },
                placeholder = { Text(text = "user@$accountDomain") },
                singleLine = true,
            )
            // The add button and its spacer exist only while the field holds a non-whitespace
            // character.
            if (!customJidInput.value.isBlank()) {
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    contentPadding =
                        PaddingValues(
                            horizontal = 12.dp,
                            vertical = 6.dp,
                        ),
                    colors =
                        bridgeButtonColors(
                            theme,
                        ),
                    onClick = {
                        val input = customJidInput.value.trim().lowercase()
                        var jid = input
                        // Без домена — дописываем домен аккаунта
                        if ("@" !in input) {
                            jid =
                                jid +
                                "@" +
                                accountDomain.ifBlank { "xmpp.example" }
                        }
                        if (input.isNotBlank()) {
                            // The same isRealGroup split as in the list rows decides between the
                            // launched request and the direct repository call.
                            if (chatRepository.isRealGroup(conversation)) {
                                coroutineScope.launch {
                                    addGroupMemberRequest(
                                        chatRepository,
                                        conversation,
                                        jid,
                                        groupError,
                                    )
                                }
                            } else {
                                chatRepository.addGroupMember(conversation.id, jid)
                            }
                            // The dialog closes only inside the non-blank guard, so empty input
                            // leaves it open and adds nothing.
                            showAddMemberDialog.value = false
                        }
                    },
                ) {
                    // The button label is a fixed, non-localized string at 13sp, matching the "+"
                    // buttons in the list.
                    Text(
                        text = "Добавить",
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}
