/*
 * Drives MainActivity's sign-in and main chat-list screens through Compose test actions: wrong and
 * right passwords, the connection-status dialog, opening chats by JID, list order, pinning,
 * filters, search, rename, mute, archive, delete and group creation. Helpers pick fields only
 * inside dialogs, open a row's long-press menu, read a node's top edge to compare list order, and
 * press back through the activity's dispatcher. The tests check results both on screen and, where
 * the UI is not enough, in the attached ChatRepository.
 */
package im.bridge.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import im.bridge.MainActivity
import im.bridge.TestServer
import im.bridge.database.ChatRepository
import im.bridge.network.session.BridgeSessionManager
import im.bridge.network.xmpp.XmppClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRule(compose)

    /**
     * Only editable nodes with a dialog ancestor are counted, so fields on the screen behind the
     * dialog are not.
     */
    private fun dialogField(index: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]

    /**
     * Long-presses the row with this exact text, then taps the menu item.
     */
    private fun rowMenu(chat: String, item: String) {
        compose.onNodeWithText(chat).performTouchInput { longClick() }
        compose.tap(item)
    }

    /**
     * Top edge in root coordinates; a smaller value means higher in the list.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Back is pressed through the dispatcher on the UI thread, as a system back would be.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun signInChecksThePasswordAndTheStatusDialogReconnects() {
        val user = TestServer.uniqueUser("signin")
        // The account is registered directly on the test server, so only the sign-in form is under
        // test.
        runBlocking { assertTrue(XmppClient().registerAccount(user, "right-pw", TestServer.HOST, TestServer.HOST, TestServer.PORT).isSuccess) }
        compose.tap("Вход")
        compose.submitAuth("$user@${TestServer.HOST}", "wrong-pw", "Войти")
        compose.waitFor("Неверный логин или пароль")
        compose.submitAuth("$user@${TestServer.HOST}", "right-pw", "Войти")
        // "Архив" appears only once the main screen is shown.
        compose.waitFor("Архив")

        // Index 0, because the status text can appear more than once; tapping it opens the network
        // dialog.
        compose.onAllNodesWithText("Подключено к серверу")[0].performClick()
        compose.waitFor("Состояние сети Bridge")
        // The dialog shows the host and port of the test server.
        assertTrue(compose.shows("Сервер: localhost:15281"))
        // Disconnecting from outside the UI must change the dialog to "Отключено".
        BridgeSessionManager.xmppClient.disconnect()
        compose.waitFor("Отключено")
        compose.tap("Переподключить")
        // Reconnecting closes the dialog and shows the connected state again, within 30 s.
        compose.waitUntil(30_000) { !compose.shows("Состояние сети Bridge") && compose.shows("Подключено к серверу") }
    }

    @Test
    fun newChatsAreCheckedThenSearchedFilteredPinnedAndEdited() {
        compose.signUp()
        compose.tap("Контакты")
        compose.tap("Новый чат")
        compose.tap("Начать чат")
        compose.waitFor("Введите JID")
        // A JID with a space must be refused, and the dialog stays open.
        dialogField(0).performTextInput("bad jid")
        compose.tap("Начать чат")
        compose.waitFor("Неверный JID")
        for (jid in listOf("echobot", "zed@localhost")) {
            // After the failed attempt the dialog is still open, so it is only reopened when it
            // has closed.
            if (!compose.shows("Начать чат")) compose.tap("Новый чат")
            dialogField(0).performTextClearance()
            dialogField(0).performTextInput(jid)
            compose.tap("Начать чат")
            // A valid JID closes the dialog and opens the chat, which back then leaves.
            compose.waitUntil { !compose.shows("Начать чат") }
            back()
            compose.waitFor("Контакты")
        }
        compose.tap("Чаты")
        compose.waitFor("zed")
        // zed, opened second, is listed above echobot.
        assertTrue(top("zed") < top("echobot"))
        rowMenu("echobot", "Закрепить")
        // Pinning moves echobot above zed.
        compose.waitUntil { top("echobot") < top("zed") }

        // The "Боты" filter must hide zed.
        compose.tap("Боты")
        compose.waitUntil { !compose.shows("zed") }
        compose.tap("Все")
        // The list search narrows the rows to the one whose name matches "zed".
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("zed")
        compose.waitUntil { !compose.shows("echobot") }
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        // A message is sent through the repository, so the next search can match its body.
        ChatRepository.attached!!.run { sendMessage(conversations.value.first { it.contactJid == "echobot@localhost" }.id, "привет боту") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("боту")
        // The search for "боту" matches the message text, which puts results under a "Сообщения"
        // section.
        compose.waitFor("Сообщения")
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()

        rowMenu("echobot", "Переименовать")
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].run { performTextClearance(); performTextInput("Эхо") }
        compose.tap("Сохранить")
        compose.waitFor("Эхо")
        rowMenu("Эхо", "Без звука")
        // Choosing the one-hour mute puts 🔕 on the row, which unmuting removes.
        compose.onNodeWithText("На 1 час", substring = true).performClick()
        compose.waitFor("🔕")
        rowMenu("Эхо", "Включить звук")
        compose.waitUntil { !compose.shows("🔕") }
        rowMenu("Эхо", "В архив")
        // Archiving takes the row off the main list; it is then found under "Архив".
        compose.waitUntil { !compose.shows("Эхо") }
        compose.tap("Архив")
        compose.waitFor("Эхо")
        back()
        rowMenu("zed", "Удалить")
        // The unmerged tree is searched, so the confirm button's own text node is clicked.
        compose.onNodeWithText("Удалить", useUnmergedTree = true).performClick()
        compose.waitUntil { !compose.shows("zed") }
        // Эхо is still archived, so it is not on the main list.
        assertFalse(compose.shows("Эхо"))
    }

    @Test
    fun groupIsCreatedWithTheChosenMembers() {
        compose.signUp()
        compose.tap("Контакты")
        compose.tap("Новый чат")
        dialogField(0).performTextInput("member@localhost")
        compose.tap("Начать чат")
        compose.waitUntil { !compose.shows("Начать чат") }
        back()
        compose.tap("Чаты")
        compose.tap("Создать группу")
        dialogField(0).performTextInput("Команда")
        // The contact added above is picked as a member, which the counter confirms.
        compose.tap("member@localhost")
        compose.waitFor("Выбрано: 1 чел.")
        compose.tap("Создать")
        // The group counts as created once the repository holds a group with this name that lists
        // the member.
        compose.waitUntil(30_000) {
            ChatRepository.attached!!.conversations.value.any { it.isGroup && it.displayName == "Команда" && "member@localhost" in it.groupMembers }
        }
    }
}
