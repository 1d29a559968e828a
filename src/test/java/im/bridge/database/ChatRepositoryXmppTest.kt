/*
 * Integration tests that join a ChatRepository to an XmppClient and talk to the local XMPP server
 * through TestServer. Wire wraps a client's transport and records every stanza and upload that
 * passes through, so tests can check that only ciphertext left the device. Collectors are started
 * with UNDISPATCHED, so they subscribe before the action that fires the awaited event. The tests
 * cover an outbox message sent before connect, encrypted file transfer and its refusal to a peer
 * without OMEMO, a group's lifecycle, and inline attachments that share one name. realPicker
 * supplies the app's real media picker, which stores received files.
 */
package im.bridge.database

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import im.bridge.TestAndroidKeyStore
import im.bridge.TestServer
import im.bridge.TestServer.eventually
import im.bridge.TestServer.firstWithin
import im.bridge.network.xmpp.FallbackXmppTransport
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppIncomingMessage
import im.bridge.network.xmpp.XmppTransport
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.rememberPlatformMediaPicker
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ChatRepository attached to its XmppClient before it connects, as the app joins them, against the local prosody. */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryXmppTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var storage: PlatformSettingsStorage

    /** The client's own transport, keeping what goes over the wire. */
    private class Wire(private val inner: XmppTransport = FallbackXmppTransport()) : XmppTransport by inner {
        /**
         * Concurrent queues, because the transport may be called from more than one coroutine
         * thread.
         */
        val stanzas = ConcurrentLinkedQueue<String>()
        val uploads = ConcurrentLinkedQueue<ByteArray>()
        /**
         * A stanza is recorded only after the inner send returns. If the send throws, nothing is
         * added.
         */
        override suspend fun sendStanza(xml: String) = inner.sendStanza(xml).also { stanzas += xml }
        /**
         * Keeps the exact bytes handed to the upload, so a test can compare them with the
         * plaintext file.
         */
        override suspend fun uploadFile(url: String, bytes: ByteArray, contentType: String) =
            inner.uploadFile(url, bytes, contentType).also { uploads += bytes }
    }

    @Before
    fun storage() {
        TestAndroidKeyStore.install()
        storage = PlatformSettingsStorage(app)
    }

    @Test
    fun outboxMessageGoesOutEncryptedIsDeliveredAndKeptAndABrokenSessionHeals() = runBlocking<Unit> {
        val bobWire = Wire()
        val bob = TestServer.signedIn("bob", XmppClient(bobWire))
        // Waits until bob's own device list is on the server, so alice can find his device.
        eventually { bob.omemo?.fetchDeviceIds(bob.currentUserJid, force = true)?.isNotEmpty() == true }
        val wire = Wire()
        val alice = XmppClient(wire)
        lateinit var repo: ChatRepository
        lateinit var chat: ChatConversation
        // Subscribes at once to bob's incoming messages, before alice's message exists, for up to
        // 30 s.
        val first = async(start = UNDISPATCHED) { bob.incomingMessages.firstWithin(30_000) { it.body == "пока ты был офлайн" } }
        // The block attaches the repository and queues a message for alice before her client
        // connects.
        TestServer.signedIn("alice", alice) { jid ->
            repo = ChatRepository(storage, userJid = jid).apply { attachXmppClient(alice) }
            chat = repo.getOrCreateConversation(bob.currentUserJid)
            repo.sendMessage(chat.id, "пока ты был офлайн")
            val id = repo.getMessagesFlow(chat.id).value.single().id
            // Waits until the client gives a block reason for this message id while the repository
            // still shows it as SENDING. The message is held, not failed.
            eventually { alice.plaintextBlockReason(id) != null }
            assertEquals(MessageDeliveryStatus.SENDING, repo.getMessagesFlow(chat.id).value.single().status)
        }
        // After connect, the held message reaches bob encrypted.
        assertTrue(first.await().encrypted)
        // A lambda, so each call reads the latest value of the flow.
        val sent = { repo.getMessagesFlow(chat.id).value.first() }
        eventually { sent().status == MessageDeliveryStatus.DELIVERED }
        assertTrue(sent().isEncrypted)
        // Exactly one outgoing message stanza carries the message id. It holds an <encrypted
        // element and not the plain text.
        val stanza = wire.stanzas.single { it.startsWith("<message") && sent().id in it }
        assertTrue("<encrypted" in stanza && "офлайн" !in stanza)
        // A new repository on the same storage also reads DELIVERED, so the status was persisted.
        eventually { ChatRepository(storage, userJid = alice.currentUserJid).getMessagesFlow(chat.id).value.firstOrNull()?.status == MessageDeliveryStatus.DELIVERED }

        // Once bob has answered, alice's session is past its first (prekey) message. Then bob loses his session with her
        // device: her next message fails to decrypt, and his client heals the session with a key transport.
        assertTrue(bob.sendMessage(alice.currentUserJid, "привет", "b0"))
        eventually { repo.getMessagesFlow(chat.id).value.any { it.id == "b0" } }
        // Deletes bob's session with alice's device, so her next message cannot be decrypted on
        // his side.
        bob.omemo!!.backend.deleteSession(alice.currentUserJid, alice.omemo!!.backend.deviceId)
        // Bob's failed decryption shows up as a system message, which this collector awaits.
        val notice = async(start = UNDISPATCHED) { bob.incomingMessages.firstWithin(30_000) { it.isSystemMessage } }
        repo.sendMessage(chat.id, "не расшифруется")
        notice.await()
        // Bob's wire must carry a stanza containing "omemo_heal_", the key transport that rebuilds
        // the session.
        eventually { bobWire.stanzas.any { "omemo_heal_" in it } }
        assertTrue(bob.sendMessage(alice.currentUserJid, "снова слышно?", "b1"))
        // Bob's message after the heal reaches alice decrypted and flagged as encrypted.
        eventually { repo.getMessagesFlow(chat.id).value.any { it.id == "b1" && it.body == "снова слышно?" && it.isEncrypted } }
        val healed = async(start = UNDISPATCHED) { bob.incomingMessages.firstWithin(30_000) { it.body == "да" } }
        repo.sendMessage(chat.id, "да")
        // Alice's reply after the heal also decrypts on bob's side.
        assertTrue(healed.await().encrypted)
    }

    @Test
    fun incomingEncryptedFileCreatesTheChatAndAFileToAPeerWithoutOmemoIsRefused() = runBlocking<Unit> {
        // Received files are stored and read back through this picker.
        val picker = realPicker()
        val bob = XmppClient()
        lateinit var repo: ChatRepository
        TestServer.signedIn("bob", bob) { repo = ChatRepository(storage, userJid = it).apply { attachXmppClient(bob, picker) } }
        val wire = Wire()
        val alice = TestServer.signedIn("alice", XmppClient(wire))
        // The sending side as the service builds a repository it does not attach.
        val sender = ChatRepository(storage, userJid = alice.currentUserJid).apply { useClientForSending(alice) }
        // Polls until alice can encrypt to bob, because sending before that would be refused.
        eventually(30_000) { alice.isOmemoAvailableFor(bob.currentUserJid) }
        // The first four bytes are the PNG signature, followed by 5000 bytes counting 0..255 over
        // and over.
        val image = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47) + ByteArray(5_000) { it.toByte() }
        sender.sendMediaAttachment(sender.getOrCreateConversation(bob.currentUserJid).id, image, "photo.png", "image/png", MessageType.IMAGE)

        // The incoming file alone creates bob's conversation with alice, with one unread message.
        eventually(30_000) { repo.conversations.value.singleOrNull()?.unreadCount == 1 }
        val chat = repo.conversations.value.single()
        assertEquals(alice.currentUserJid, chat.contactJid)
        val photo = repo.getMessagesFlow(chat.id).value.single()
        assertEquals(MessageType.IMAGE, photo.type)
        assertTrue(photo.isEncrypted)
        // The stored file decrypts to the original bytes, yet the single upload differs from them,
        // so the upload was ciphertext. No stanza contains "aesgcm".
        assertArrayEquals(image, picker.readFileBytes(photo.mediaUrl!!))
        assertFalse(wire.uploads.single().contentEquals(image))
        assertTrue(wire.stanzas.none { "aesgcm" in it })
        repo.markConversationMessagesAsRead(chat.id, bob.currentUserJid)
        assertEquals(0, repo.getConversationById(chat.id)!!.unreadCount)

        // This account is registered but never signed in, so it has published no OMEMO device.
        val plain = XmppClient().registerAccount(TestServer.uniqueUser("plain"), "pw", TestServer.HOST, TestServer.HOST, TestServer.PORT).getOrThrow()
        val refused = sender.getOrCreateConversation(plain)
        sender.sendMediaAttachment(refused.id, image, "photo.png", "image/png", MessageType.IMAGE)
        // The send is refused instead of going out in plain text. The message ends FAILED with
        // this exact Russian reason.
        eventually { sender.getMessagesFlow(refused.id).value.single().status == MessageDeliveryStatus.FAILED }
        assertEquals(
            "Не отправлено: у собеседника нет шифрования OMEMO (старая версия Bridge или другой клиент). Без шифрования Bridge не отправляет.",
            sender.getMessagesFlow(refused.id).value.single().failReason,
        )
    }

    @Test
    fun groupIsCreatedWithAMemberWhoIsRemovedAndTheGroupIsLeft() = runBlocking<Unit> {
        val bob = TestServer.signedIn("member")
        val alice = XmppClient()
        lateinit var repo: ChatRepository
        TestServer.signedIn("owner", alice) { repo = ChatRepository(storage, userJid = it).apply { attachXmppClient(alice) } }
        // Subscribes to bob's room invites before the group is created.
        val invite = async(start = UNDISPATCHED) { bob.roomInvites.firstWithin { true } }
        val group = repo.createRealGroup("Команда", listOf(bob.currentUserJid))!!
        // The member list holds both the creator and the invited member.
        assertEquals(setOf(alice.currentUserJid, bob.currentUserJid), repo.getConversationById(group.id)!!.groupMembers.toSet())
        assertEquals(group.contactJid, invite.await().room)
        assertTrue(bob.joinRoom(group.contactJid))

        // The repository names the group's members to the client, which encrypts to their devices.
        val said = async(start = UNDISPATCHED) { bob.roomMessages.firstWithin(30_000) { it.body == "всем привет" } }
        // Polls until alice can encrypt to bob before she writes into the room.
        eventually(30_000) { alice.isOmemoAvailableFor(bob.currentUserJid) }
        repo.sendMessage(group.id, "всем привет")
        assertTrue(said.await().encrypted)
        eventually { repo.getMessagesFlow(group.id).value.single().status == MessageDeliveryStatus.DELIVERED }

        // The removal is observed as an unavailable room presence carrying status code 321.
        val removed = async(start = UNDISPATCHED) { bob.roomPresences.firstWithin { it.unavailable && 321 in it.codes } }
        assertTrue(repo.removeMemberFromGroup(group.id, bob.currentUserJid))
        assertEquals(group.contactJid, removed.await().room)
        // After the removal, only alice is left in the member list.
        assertEquals(listOf(alice.currentUserJid), repo.getConversationById(group.id)!!.groupMembers)
        repo.leaveGroup(group.id)
        // Leaving the group also deletes its conversation from the repository.
        assertNull(repo.getConversationById(group.id))
    }

    /** Two inline attachments under one name, as a bot sends them, arriving one after the other each keep their own file. */
    @Test
    fun inlineAttachmentsWithOneNameKeepTheirOwnFiles() = runBlocking<Unit> {
        val picker = realPicker()
        val client = XmppClient()
        // The client is never connected. Messages are fed straight into the collector, as if they
        // came from the network.
        val repo = ChatRepository(storage, userJid = "inline@localhost").apply { attachXmppClient(client, picker) }
        val collector = XmppMessageCollector(client, repo)
        for ((i, text) in listOf("первый", "второй").withIndex()) {
            val attachment = Base64.getEncoder().encodeToString(text.toByteArray())
            // Both messages carry the same attachment name, "report.txt", with different Base64
            // contents and timestamp 0.
            collector.emit(XmppIncomingMessage("a$i", "bot@localhost", "", timestamp = 0, attachmentBase64 = attachment, attachmentType = "text/plain", attachmentName = "report.txt"))
            // A short pause between the two messages, so they arrive one after the other.
            delay(5)
        }
        // Each message's mediaUrl must lead to its own file with its own text.
        val files = repo.getMessagesFlow(repo.conversations.value.single().id).value.map { picker.readFileBytes(it.mediaUrl!!)!!.decodeToString() }
        assertEquals(listOf("первый", "второй"), files)
    }

    /** The app's own media picker, composed in a bare activity. */
    private fun realPicker(): PlatformMediaPicker {
        lateinit var picker: PlatformMediaPicker
        // Composes the picker in a bare activity, so it is built through Compose.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { picker = rememberPlatformMediaPicker() }
        // Runs the pending main-looper work, so the composition has assigned picker before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle()
        return picker
    }
}
