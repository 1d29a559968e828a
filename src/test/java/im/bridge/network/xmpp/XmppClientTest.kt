/*
 * Integration tests of XmppClient against the XMPP server that TestServer points to. They cover
 * registration and login, contacts and encrypted chat, rooms, file upload, call signalling and
 * forwarded stanzas. Most tests begin with clients from TestServer.signedIn and use eventually and
 * firstWithin to wait for state that changes asynchronously. Each listener for an incoming event
 * is started with CoroutineStart.UNDISPATCHED before the action that causes the event. The
 * listener is then already collecting when the event arrives and cannot miss it.
 */
package im.bridge.network.xmpp

import im.bridge.TestServer
import im.bridge.TestServer.eventually
import im.bridge.TestServer.firstWithin
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmppClientTest {
    @Test
    fun registerRefusesATakenNameAndLoginChecksThePassword() = runBlocking<Unit> {
        // A unique name keeps repeated runs from clashing with an account made earlier on the same
        // server.
        val user = TestServer.uniqueUser("reg")
        val client = XmppClient()
        assertTrue(client.registerAccount(user, "secret1", "localhost", TestServer.HOST, TestServer.PORT).isSuccess)
        val again = client.registerAccount(user, "other", "localhost", TestServer.HOST, TestServer.PORT)
        // A second registration of the same name fails, and the failed Result carries this
        // message.
        assertEquals("Этот логин уже занят другим пользователем", again.exceptionOrNull()?.message)

        // A wrong password returns false and leaves the status at ERROR. The same client can then
        // log in with the right password.
        assertFalse(client.login("$user@localhost", "wrong", TestServer.HOST, TestServer.PORT))
        assertEquals(XmppConnectionStatus.ERROR, client.connectionStatus.value)
        assertTrue(client.login("$user@localhost", "secret1", TestServer.HOST, TestServer.PORT))
        assertEquals(XmppConnectionStatus.CONNECTED, client.connectionStatus.value)
        assertTrue(client.pingNow())
        client.disconnect()
        // The status does not reach DISCONNECTED synchronously, so it is polled.
        eventually { client.connectionStatus.value == XmppConnectionStatus.DISCONNECTED }
    }

    @Test
    fun contactsSeeEachOtherAndExchangeEncryptedMessages() = runBlocking<Unit> {
        val alice = TestServer.signedIn("alice")
        val bob = TestServer.signedIn("bob")
        // Adding a contact makes the subscription mutual: each roster eventually lists the other
        // user with subscription both, and the added user sees the adder as online.
        assertTrue(alice.addContact(bob.currentUserJid, "Bob"))
        eventually { bob.roster.value.any { it.jid == alice.currentUserJid && it.subscription == "both" } }
        eventually { alice.roster.value.any { it.jid == bob.currentUserJid && it.subscription == "both" } }
        eventually { bob.presences.value[alice.currentUserJid]?.isOnline == true }

        // Both listeners start collecting here, before the send, each with a 30 second limit.
        val incoming = async(start = CoroutineStart.UNDISPATCHED) { bob.incomingMessages.firstWithin(30_000) { it.body == "hello bob" } }
        val receipt = async(start = CoroutineStart.UNDISPATCHED) { alice.deliveryReceipts.firstWithin(30_000) { it.messageId == "m1" } }
        // The send waits until OMEMO is available for the recipient, because the checks below
        // require the message to go out and arrive encrypted.
        eventually(30_000) { alice.isOmemoAvailableFor(bob.currentUserJid) }
        assertTrue(alice.sendMessage(bob.currentUserJid, "hello bob", "m1"))
        assertTrue(alice.wasSentEncrypted("m1"))
        val message = incoming.await()
        assertTrue(message.encrypted)
        assertEquals(alice.currentUserJid, message.fromJid)
        // The delivery receipt for m1 must come back to the sender.
        receipt.await()

        // A displayed marker arrives as a pair of the marker sender's JID and the message id.
        val marker = async(start = CoroutineStart.UNDISPATCHED) { alice.readReceipts.firstWithin { it.second == "m1" } }
        bob.sendChatMarkerDisplayed(alice.currentUserJid, "m1")
        assertEquals(bob.currentUserJid, marker.await().first)

        // A correction is a new message m2 that replaces m1. The recipient finds it by its
        // replaceId, and it carries the new body.
        val correction = async(start = CoroutineStart.UNDISPATCHED) { bob.incomingMessages.firstWithin(30_000) { it.replaceId == "m1" } }
        assertTrue(alice.sendMessage(bob.currentUserJid, "hello again", "m2", replaceId = "m1"))
        assertEquals("hello again", correction.await().body)
        // A reaction arrives as a triple whose second item is the target message id and whose
        // third item is the emoji list.
        val reaction = async(start = CoroutineStart.UNDISPATCHED) { alice.incomingReactions.firstWithin { it.second == "m2" } }
        bob.sendReaction(alice.currentUserJid, "m2", listOf("👍"))
        assertEquals(listOf("👍"), reaction.await().third)
    }

    @Test
    fun roomIsCreatedJoinedByAnInviteeAndDestroyed() = runBlocking<Unit> {
        val alice = TestServer.signedIn("owner")
        val bob = TestServer.signedIn("member")
        // This listener takes the first invite of any kind.
        val invite = async(start = CoroutineStart.UNDISPATCHED) { bob.roomInvites.firstWithin { true } }
        // createRoom returns the room address or null. The title it was given can be read back
        // from the room.
        val room = alice.createRoom("Проект")
        assertNotNull(room)
        assertEquals("Проект", alice.fetchRoomTitle(room!!))
        assertTrue(alice.addRoomMember(room, bob.currentUserJid, "Приглашение"))
        assertEquals(room, invite.await().room)
        // After the invite, the member list maps the invitee's JID to the member affiliation.
        assertEquals("member", alice.fetchRoomMembers(room)?.get(bob.currentUserJid))
        assertTrue(bob.joinRoom(room))
        // The provider names the invitee as the room's only member. The group message below must
        // arrive both encrypted and decryptable for that member.
        alice.roomMembersProvider = { listOf(bob.currentUserJid) }
        val said = async(start = CoroutineStart.UNDISPATCHED) { bob.roomMessages.firstWithin(30_000) { it.id == "g1" } }
        eventually(30_000) { alice.isOmemoAvailableFor(bob.currentUserJid) }
        assertTrue(alice.sendMessage(room, "всем привет", "g1"))
        val groupMessage = said.await()
        assertTrue(groupMessage.encrypted && !groupMessage.undecryptable)
        assertEquals("всем привет", groupMessage.body)

        // Destroying the room reaches the member as a room presence flagged as destroyed.
        val gone = async(start = CoroutineStart.UNDISPATCHED) { bob.roomPresences.firstWithin { it.room == room && it.destroyed } }
        assertTrue(alice.destroyRoom(room, "конец"))
        gone.await()
    }

    @Test
    fun fileGoesUpThroughASlotAndComesBack() = runBlocking<Unit> {
        val client = TestServer.signedIn("files")
        // 50,000 bytes cycling through the values 0 to 250 form a pattern, and every byte is
        // compared after the round trip.
        val bytes = ByteArray(50_000) { (it % 251).toByte() }
        // The slot is requested with the exact size. Its put URL takes the upload, and its get URL
        // must return the same bytes.
        val slot = client.requestUploadSlot("data.bin", bytes.size.toLong(), "application/octet-stream")
        assertNotNull(slot)
        assertTrue(client.uploadFile(bytes, slot!!.putUrl, "application/octet-stream"))
        assertArrayEquals(bytes, client.downloadFile(slot.getUrl))
    }

    @Test
    fun callOfferReachesTheCallee() = runBlocking<Unit> {
        val alice = TestServer.signedIn("caller")
        val bob = TestServer.signedIn("callee")
        val call = async(start = CoroutineStart.UNDISPATCHED) { bob.incomingCalls.firstWithin { true } }
        // The initiate carries the video flag, a minimal SDP with one video line, and session id
        // sid-1.
        assertTrue(alice.sendJingleInitiate(bob.currentUserJid, true, "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n", "sid-1"))
        val received = call.await()
        assertEquals("sid-1", received.sessionId)
        assertTrue(received.isVideo)
        assertTrue(received.sdp!!.contains("m=video"))
        // The sender's JID arrives with a resource, so only the part before the slash is compared.
        assertEquals(alice.currentUserJid, received.fromJid.substringBefore("/"))

        val ended = async(start = CoroutineStart.UNDISPATCHED) { bob.jingleSignals.firstWithin { it.action == "session-terminate" } }
        // The decline element in the terminate payload comes back as the signal's reason.
        assertTrue(alice.sendJingle(bob.currentUserJid, "sid-1", "session-terminate", "<reason><decline/></reason>"))
        assertEquals("decline", ended.await().reason)
    }

    /** A message that wraps another, as a forwarded one does, reaches the client whole. */
    @Test
    fun messageWrappingAnotherArrivesWhole() = runBlocking<Unit> {
        // Each raw stanza the wrapped transport delivers is copied here after the client's own
        // listener has handled it.
        val received = ConcurrentLinkedQueue<String>()
        val inner = FallbackXmppTransport()
        // Every transport call goes to the fallback transport. Only the listener it is given is
        // wrapped.
        val wire = object : XmppTransport by inner {
            override fun setListener(listener: XmppTransportListener) = inner.setListener(object : XmppTransportListener by listener {
                override fun onStanzaReceived(stanzaXml: String) = listener.onStanzaReceived(stanzaXml).also { received += stanzaXml }
            })
        }
        val alice = TestServer.signedIn("alice", XmppClient(wire))
        val bob = TestServer.signedIn("bob")
        // The outer message has a body of its own after the forwarded inner message, which carries
        // a separate body.
        assertTrue(bob.transport.sendStanza(
            "<message to='${alice.currentUserJid}' id='fw1' type='chat'><forwarded xmlns='urn:xmpp:forward:0'>" +
                "<message xmlns='jabber:client' from='${bob.currentUserJid}' to='carol@localhost' type='chat'><body>старое</body></message>" +
                "</forwarded><body>пересылаю</body></message>"
        ))
        eventually { received.any { "fw1" in it } }
        // Exactly one received stanza carries the id fw1.
        val stanza = received.single { "fw1" in it }
        // The stanza still ends with the outer body and closing tag, so it was not cut short at
        // the end of the inner message.
        assertTrue(stanza, stanza.endsWith("<body>пересылаю</body></message>"))
    }
}
