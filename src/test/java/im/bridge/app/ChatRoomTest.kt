/*
 * Drives MainActivity's chat screen through Compose test actions, while a second account, signed
 * in directly against the test server, plays the other side of every exchange. Each test first
 * calls openChatWithPeer, which sets me and peer; chatId and repo can only be read after that. To
 * check what the peer receives, each test starts a collector with async UNDISPATCHED before the UI
 * action and awaits it afterwards, so the stanza cannot arrive before anyone is listening. Small
 * helpers find nodes by click label, long-press text, type into the composer, read the clipboard
 * and answer activities the app starts for a result.
 */
package im.bridge.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import im.bridge.MainActivity
import im.bridge.TestServer
import im.bridge.TestServer.eventually
import im.bridge.TestServer.firstWithin
import im.bridge.crypto.OmemoCrypto
import im.bridge.crypto.omemo.OmemoRuntime
import im.bridge.database.ChatRepository
import im.bridge.database.MessageDeliveryStatus
import im.bridge.network.session.BridgeSessionManager
import im.bridge.network.xmpp.XmppClient
import im.bridge.platform.Microphone
import im.bridge.platform.forgetFileProviderRoots
import im.bridge.webrtc.CallType
import im.bridge.webrtc.TestPhone
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The chat room in MainActivity, worked against a second account on the local prosody. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h820dp") // no width: wider than 320dp, a dialog with a text field never idles (robolectric#8460)
class ChatRoomTest {
    /**
     * The application context, used for the clipboard, the cache directory, permissions and the
     * FileProvider.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRule(compose)

    /**
     * Set by openChatWithPeer; it holds the JID that signUp returns for the app's account.
     */
    private lateinit var me: String
    private lateinit var peer: XmppClient
    /**
     * A getter, so each read sees the repository that is attached at that moment; the !! fails the
     * test if none is attached yet.
     */
    private val repo get() = ChatRepository.attached!!
    /**
     * getOrCreateConversation is keyed by the peer's JID, so every read returns the same
     * conversation, and it needs peer to be set.
     */
    private val chatId get() = repo.getOrCreateConversation(peer.currentUserJid).id

    /** The app signs up, as the phone's one OMEMO account, and opens its chat with a new contact. */
    private fun openChatWithPeer() = runBlocking {
        // OmemoRuntime's private services field is emptied by reflection. Only the account signed
        // up on the next line then has an OMEMO service in this process.
        OmemoRuntime::class.java.getDeclaredField("services").apply { isAccessible = true }.set(OmemoRuntime, emptyMap<String, Any>())
        me = compose.signUp()
        peer = TestServer.signedIn("peer")
        peer.addContact(me, "")
        // Both sides must see the other's OMEMO devices before the chat opens. The check is polled
        // for up to 30 s.
        eventually(30_000) { BridgeSessionManager.xmppClient.isOmemoAvailableFor(peer.currentUserJid) && peer.isOmemoAvailableFor(me) }
        // The contact row's label is the JID's local part with the first letter upper-cased, e.g.
        // "peer7@localhost" becomes "Peer7".
        val name = peer.currentUserJid.substringBefore("@").replaceFirstChar { it.uppercase() }
        compose.waitFor(name)
        compose.tap(name)
        // This banner only appears once the chat screen is open and encrypted, so it marks the end
        // of setup.
        compose.waitFor("Сообщения защищены")
    }

    /**
     * Matches the node whose OnClick action carries this accessibility label, whatever text it
     * shows. Nodes without OnClick give null and never match, and onNode fails unless exactly one
     * node matches.
     */
    private fun labelled(label: String) =
        compose.onNode(SemanticsMatcher("click label $label") { it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == label })

    /**
     * Long-presses the first node with this text, because the same text can also appear in quotes
     * or dialogs.
     */
    private fun hold(text: String) = compose.onAllNodesWithText(text)[0].performTouchInput { longClick() }

    /**
     * The first editable node is the chat composer. When a dialog's field is wanted, index 1 is
     * used instead.
     */
    private fun input() = compose.onAllNodes(hasSetTextAction())[0]

    private fun send(text: String) {
        input().performTextInput(text)
        compose.onNodeWithText("➤").performClick()
    }

    /**
     * Null when the clipboard is empty or its first item has no text.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    /** Answers the picker, camera or scanner that the app has just started, as that app would. */
    private fun answer(result: Intent) {
        // nextStartedActivityForResult takes the request off the queue, so each call answers the
        // most recent unanswered start, and it must come after the tap that starts it.
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        // The result is delivered on the UI thread once Compose is idle, with RESULT_OK and the
        // given data.
        compose.runOnIdle { shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, result) }
    }

    /**
     * Writes the bytes to a file in cacheDir and returns an Intent whose data is that file's URI
     * under the app's FileProvider authority, the way a picker returns content.
     * forgetFileProviderRoots is called before the URI is built.
     */
    private fun shared(name: String, bytes: ByteArray) =
        Intent().also { forgetFileProviderRoots() }.setData(FileProvider.getUriForFile(app, "im.bridge.kmp.fileprovider", File(app.cacheDir, name).apply { writeBytes(bytes) }))

    @Test
    fun messagesGoBothWaysAndAreRepliedEditedReactedCopiedSearchedForwardedAndDeleted() = runBlocking<Unit> {
        openChatWithPeer()
        // Whitespace alone must not enable sending; the field is then cleared so the next message
        // starts empty.
        input().performTextInput("   ")
        compose.onNodeWithText("➤").assertDoesNotExist()
        input().performTextClearance()
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
        // listening when send fires.
        val hello = async(start = CoroutineStart.UNDISPATCHED) { peer.incomingMessages.firstWithin(30_000) { it.body == "привет" } }
        send("привет")
        // A displayed marker for the received stanza id should move the app's copy to READ.
        peer.sendChatMarkerDisplayed(me, hello.await().id)
        // single() holds because the blank input was never sent, so "привет" is the only message.
        eventually { repo.getMessagesFlow(chatId).value.single().status == MessageDeliveryStatus.READ }

        peer.sendChatState(me, "composing")
        compose.waitFor("печатает…")
        // "p1" is the stanza id, which the reply below must carry as replyToId.
        peer.sendMessage(me, "как дела?", "p1")
        compose.waitFor("как дела?")
        hold("как дела?")
        labelled("Ответить").performClick()
        val reply = async(start = CoroutineStart.UNDISPATCHED) { peer.incomingMessages.firstWithin(30_000) { it.body == "отлично" } }
        send("отлично")
        assertEquals("p1", reply.await().replyToId)
        // Index 1 is the second node with this text, which sits after the peer's original. Tapping
        // it brings up the "↩" control, which is then tapped.
        compose.onAllNodesWithText("как дела?")[1].performClick()
        compose.waitFor("↩")
        compose.onNodeWithText("↩").performClick()

        hold("отлично")
        labelled("Изменить").performClick()
        // An edit is recognised by its replaceId, not its body, so the collector matches whatever
        // text is sent.
        val edit = async(start = CoroutineStart.UNDISPATCHED) { peer.incomingMessages.firstWithin(30_000) { it.replaceId != null } }
        // The composer is cleared first, so the corrected body is exactly "отлично!" and not
        // appended to other text.
        input().performTextClearance()
        send("отлично!")
        assertEquals("отлично!", edit.await().body)
        // The "изм." label shows that the local copy is marked as edited.
        compose.waitFor("изм.")
        hold("отлично!")
        // The collector takes the first reaction. Its third component is the list of emoji,
        // expected to be just 👍.
        val reaction = async(start = CoroutineStart.UNDISPATCHED) { peer.incomingReactions.firstWithin(30_000) { true } }
        // The emoji is scrolled into view before the tap.
        compose.onNodeWithText("👍").performScrollTo().performClick()
        assertEquals(listOf("👍"), reaction.await().third)

        hold("отлично!")
        labelled("Копировать").performClick()
        assertEquals("отлично!", clipboard())
        hold("как дела?")
        // "Aa" opens a dialog with selectable text, checked by its hint and then closed.
        compose.onNodeWithText("Aa").performClick()
        compose.onNodeWithText("Выделите текст").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        // 60 repetitions of a 14-character phrase make 840 characters, enough for the bubble to be
        // cut short with a "Читать полностью" link.
        peer.sendMessage(me, "длинный текст ".repeat(60), "p2")
        compose.waitFor("Читать полностью")
        compose.onNodeWithText("Читать полностью").performScrollTo().performClick()
        // The full text opens on its own screen, left through "Назад в чат".
        compose.tap("Назад в чат")

        labelled("Меню").performClick()
        compose.tap("Поиск")
        input().performTextInput("дела")
        // Only "как дела?" contains "дела", so the match counter reads 1/1.
        compose.waitFor("1/1")
        compose.onNodeWithText("✕").performClick()

        // A local conversation that serves as the forward target. The check reads the repository,
        // not the network.
        val friend = repo.getOrCreateConversation("friend@${TestServer.HOST}", "Друг")
        hold("привет")
        labelled("Переслать").performClick()
        compose.tap("Друг")
        // The forwarded copy is recognised by isForwarded together with the unchanged body.
        eventually { repo.getMessagesFlow(friend.id).value.any { it.isForwarded && it.body == "привет" } }
        hold("привет")
        labelled("Удалить").performClick()
        compose.tap("Удалить для всех")
        // "Удалить для всех" has to remove the bubble from the screen within 5 s.
        compose.waitUntil(5_000) { !compose.shows("привет") }
    }

    @Test
    fun topicsAreCreatedRenamedAndDeletedAndBotsAreAnswered() = runBlocking<Unit> {
        openChatWithPeer()
        // The topic name field is index 1, because the composer stays index 0 while the dialog is
        // open.
        compose.tap("＋ Тема")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Работа")
        compose.tap("Создать")
        compose.waitFor("# Работа")
        val inTopic = async(start = CoroutineStart.UNDISPATCHED) { peer.incomingMessages.firstWithin(30_000) { it.body == "в теме" } }
        send("в теме")
        // The topic's id is sent as the message's threadId. single() holds because exactly one
        // topic exists.
        assertEquals(repo.getTopicsForConversation(chatId).single().id, inTopic.await().threadId)
        hold("# Работа")
        // The first tap picks the menu item and the second the dialog button with the same label.
        compose.tap("Переименовать")
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Проекты")
        compose.tap("Переименовать")
        compose.waitFor("# Проекты")
        hold("# Проекты")
        // The first "Удалить" is the menu item and the second confirms it in the "Удалить подчат?"
        // dialog.
        compose.tap("Удалить")
        compose.waitFor("Удалить подчат?")
        compose.tap("Удалить")
        // Deleting the topic must also take its message out of view.
        compose.waitUntil(5_000) { !compose.shows("# Проекты") && !compose.shows("в теме") }

        // A raw stanza with two quick-response elements. Each carries a value that is sent back
        // and a label that is shown.
        peer.transport.sendStanza(
            "<message to='$me' type='chat' id='q1' xmlns='jabber:client'><body>Продолжить?</body>" +
                "<response xmlns='urn:xmpp:tmp:quick-response' value='yes' label='Да'/>" +
                "<response xmlns='urn:xmpp:tmp:quick-response' value='no' label='Нет'/></message>"
        )
        compose.waitFor("Продолжить?")
        // Tapping the label "Да" must send its value "yes" as the body, not the label.
        val yes = async(start = CoroutineStart.UNDISPATCHED) { peer.incomingMessages.firstWithin(30_000) { it.body == "yes" } }
        compose.tap("Да")
        yes.await()
        // A data form with one list-single field whose option labels are shown as choices.
        peer.transport.sendStanza(
            "<message to='$me' type='chat' id='f1' xmlns='jabber:client'><body>Опрос</body><x xmlns='jabber:x:data' type='form'>" +
                "<title>Цвет</title><field var='color' type='list-single'><option label='Красный'><value>red</value></option>" +
                "<option label='Синий'><value>blue</value></option></field></x></message>"
        )
        compose.waitFor("Синий")
        compose.tap("Синий")
        // The choice goes out as a message with the label "Синий" as its body, and that message
        // reaches SENT.
        eventually { repo.getMessagesFlow(chatId).value.any { it.body == "Синий" && it.status == MessageDeliveryStatus.SENT } }
        // The form message f1 records the chosen value "blue", not the label.
        assertEquals("blue", repo.getMessagesFlow(chatId).value.single { it.id == "f1" }.answeredReply)
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun photoFileAndVoiceAreSentAndOpened() = runBlocking<Unit> {
        // Camera and microphone are granted up front, so no permission prompt interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Every media source reports a 10,000 ms duration, so the voice note can play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        openChatWithPeer()
        // A 64×48 bitmap compressed to PNG serves as the photo's content.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Each pair is the attach-menu item and the picker result to answer it with; the photo
        // goes first, then a three-byte text file.
        for ((item, file) in listOf("🖼 Фото" to shared("photo.png", png.toByteArray()), "📄 Файл" to shared("notes.txt", "abc".toByteArray()))) {
            // Uploads are found by their out-of-band URL and may take up to 60 s.
            val upload = async(start = CoroutineStart.UNDISPATCHED) { peer.incomingMessages.firstWithin(60_000) { it.oobUrl != null } }
            compose.tap("📎")
            compose.tap(item)
            answer(file)
            assertTrue(upload.await().oobUrl!!.startsWith("aesgcm://"))
        }
        compose.waitFor("notes.txt")
        // Opens the photo in the viewer, where the sender is shown as "Вы".
        compose.onNodeWithContentDescription("Фотография").performScrollTo().performClick()
        compose.waitFor("Вы")
        // Index 1 is the viewer's back button, drawn above the chat's own.
        compose.onAllNodesWithContentDescription("Назад")[1].performClick()

        // A voice note is told apart from the earlier uploads by "voice_" in its URL.
        val voice = async(start = CoroutineStart.UNDISPATCHED) { peer.incomingMessages.firstWithin(60_000) { it.oobUrl?.contains("voice_") == true } }
        compose.tap("🎤")
        // Stopping the recording sends it; the Microphone shadow stands in for the recorder.
        compose.tap("⏹")
        voice.await()
        compose.tap("▶")
        // The ⏸ shows that playback started on tapping ▶.
        compose.waitFor("⏸")
    }

    @Test
    fun contactInfoQrAndKeyVerificationThenAGroupIsManagedAndDeleted() = runBlocking<Unit> {
        openChatWithPeer()
        val name = peer.currentUserJid.substringBefore("@").replaceFirstChar { it.uppercase() }
        // Index 0 is the contact's name in the chat header; tapping it opens the contact's info.
        compose.onAllNodesWithText(name)[0].performClick()
        // Tapping the JID copies it to the clipboard.
        compose.tap(peer.currentUserJid)
        assertEquals(peer.currentUserJid, clipboard())
        // This screen's back button uses the English description "Back", unlike "Назад" elsewhere.
        compose.onNodeWithContentDescription("Back").performClick()
        labelled("Меню").performClick()
        compose.tap("QR-код контакта")
        compose.waitFor("Отсканируйте камерой")
        compose.onAllNodesWithText("Закрыть")[0].performClick()

        // Tapping the encryption banner opens the device and key screen.
        compose.onNodeWithText("Сообщения защищены", substring = true).performClick()
        compose.waitFor("Устройство #")
        compose.tap("📷 Сканировать QR-код собеседника")
        val backend = peer.omemo!!.backend
        // The scan result is a pairing URI built from the peer's JID, device id and fingerprint,
        // which the app should accept as verified.
        answer(Intent().putExtra("SCAN_RESULT", OmemoCrypto.buildPairingUri(peer.currentUserJid, backend.deviceId, backend.ownFingerprint())))
        compose.waitFor("✅ Ключи собеседника сверены")
        compose.tap("Закрыть")

        // The group is created through the repository with no members; !! fails the test if
        // creation returns null.
        val group = repo.createRealGroup("Команда", emptyList())!!
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.tap("Команда")
        // Index 0 is the group's title in the header, which opens its management screen.
        compose.onAllNodesWithText("Команда")[0].performClick()
        // The invite the peer receives proves that the member was added on the server, not only in
        // the list.
        val invite = async(start = CoroutineStart.UNDISPATCHED) { peer.roomInvites.firstWithin(30_000) { true } }
        compose.tap("➕ Добавить")
        compose.onNodeWithText("+").performClick()
        invite.await()
        // Two participants: the app's account and the peer.
        compose.waitFor("Участники: 2")
        compose.tap("✕")
        compose.waitFor("Участники: 1")
        compose.tap("Удалить группу для всех")
        compose.tap("Удалить")
        // Deleting the group for all must remove its conversation from the repository.
        eventually { repo.getConversationById(group.id) == null }
    }

    @Test
    fun callsArePlacedMinimisedEndedAnsweredAndDeclined() = runBlocking<Unit> {
        openChatWithPeer()
        // The peer's phone: a call engine that signals through the peer's account, as the app does.
        val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val phone = TestPhone(app, peer, io)
        labelled("Аудиозвонок").performClick()
        // Both the ringing state and the SDP offer must have arrived before accepting.
        eventually(30_000) { phone.ringing.value != null && phone.offer.value != null }
        phone.accept()
        compose.waitFor("Код безопасности")
        // Both phones show the same emoji.
        assertTrue(compose.shows(phone.calls.currentSession.value!!.securityCode!!))
        compose.tap("⌄ Свернуть")
        compose.waitFor("Нажмите для возврата")
        // Registered before the tap, so the peer's session-terminate cannot be missed.
        val ended = async(start = CoroutineStart.UNDISPATCHED) { peer.jingleSignals.firstWithin(30_000) { it.action == "session-terminate" } }
        // The one clickable node inside the minimised call bar ends the call, as the awaited
        // session-terminate shows.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Нажмите для возврата", substring = true))).performClick()
        ended.await()
        eventually { !phone.calls.isCalling() }

        // Second case: the peer calls, the app answers, the peer ends it.
        phone.call(me, CallType.AUDIO)
        compose.waitFor("Входящий аудиозвонок")
        compose.tap("Принять")
        compose.waitFor("Код безопасности")
        phone.hangUp() // the peer hangs up
        // The call screen must close on its own after the remote hang-up.
        compose.waitUntil(30_000) { !compose.shows("Код безопасности") }

        phone.call(me, CallType.AUDIO)
        // The session id is captured right after the call starts, so only this call's terminate
        // matches.
        val sid = phone.sid.value
        val declined = async(start = CoroutineStart.UNDISPATCHED) { peer.jingleSignals.firstWithin(30_000) { it.action == "session-terminate" && it.sessionId == sid } }
        compose.waitFor("Отклонить")
        compose.tap("Отклонить")
        declined.await()
        // After a decline, the chat records the call as declined.
        compose.waitFor("Отклонённый аудиозвонок")
        io.cancel()
    }
}
