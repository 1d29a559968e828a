/*
 * Tests ChatRepository on top of a real PlatformSettingsStorage under Robolectric. It covers
 * per-account conversation settings, duplicates and edits among incoming messages, unread counts,
 * topics, full-text search, and backup export and import. Persistence is checked by building a
 * second ChatRepository on the same storage and account JID and reading the data back. Each test
 * uses its own account JID, so data left on disk by one test does not show up in another.
 */
package im.bridge.database

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import im.bridge.TestAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var storage: PlatformSettingsStorage // BlobStore keeps one folder per JVM: each test uses its own account

    @Before
    fun storage() {
        // A new storage object is built for each test, but the data it reads and writes on disk is
        // shared by the whole JVM.
        TestAndroidKeyStore.install()
        storage = PlatformSettingsStorage(context)
    }

    @Test
    fun conversationSettingsPersistPerAccount() {
        val repo = ChatRepository(storage, userJid = "settings@example.org")
        // The JID is normalised: the resource is dropped and the text lowercased. The plain form
        // then maps to the same conversation id.
        val alice = repo.getOrCreateConversation("Alice@Example.org/phone")
        assertEquals("alice@example.org", alice.contactJid)
        assertEquals(alice.id, repo.getOrCreateConversation("alice@example.org").id)
        repo.setPinned(alice.id, true)
        // Muted until time 5000. The reopened check shows that 4999 still counts as muted and 5000
        // does not, so the end time is exclusive.
        repo.setMuted(alice.id, 5_000L)
        repo.renameConversation(alice.id, "  Алиса ")
        // A rename to whitespace only is ignored. The earlier name survives, trimmed to "Алиса".
        repo.renameConversation(alice.id, "   ")
        // Archiving after pinning leaves the reopened conversation archived and no longer pinned.
        repo.setArchived(alice.id, true)

        val reopened = ChatRepository(storage, userJid = "settings@example.org").getConversationById(alice.id)!!
        assertEquals("Алиса", reopened.displayName)
        assertTrue(reopened.isArchived)
        assertFalse(reopened.isPinned)
        assertTrue(reopened.isMutedNow(4_999L))
        assertFalse(reopened.isMutedNow(5_000L))
        // A repository for another account on the same storage sees none of these conversations.
        assertTrue(ChatRepository(storage, userJid = "other@example.org").conversations.value.isEmpty())

        repo.deleteConversation(alice.id)
        assertNull(ChatRepository(storage, userJid = "settings@example.org").getConversationById(alice.id))
    }

    @Test
    fun incomingMessagesCountUnreadAndIgnoreRepeats() {
        val repo = ChatRepository(storage, userJid = "inbox@example.org")
        val bob = repo.getOrCreateConversation("bob@example.org")
        // The second "m1" is a repeat and is dropped. The "m2" edit replaces the body and sets
        // isEdited, but adds no message and no unread count, so the count is 2.
        repo.receiveIncomingMessage(bob.id, "bob@example.org", "привет", messageId = "m1")
        repo.receiveIncomingMessage(bob.id, "bob@example.org", "привет", messageId = "m1")
        repo.receiveIncomingMessage(bob.id, "bob@example.org", "как дела?", messageId = "m2")
        repo.receiveIncomingMessage(bob.id, "bob@example.org", "как дела!", replaceId = "m2")
        val messages = repo.getMessagesFlow(bob.id).value
        assertEquals(listOf("m1", "m2"), messages.map { it.id })
        assertTrue(messages[1].isEdited)
        assertEquals("как дела!", messages[1].body)
        assertEquals(2, repo.getConversationById(bob.id)!!.unreadCount)
        repo.markAsRead(bob.id)
        assertEquals(0, repo.getConversationById(bob.id)!!.unreadCount)
    }

    @Test
    fun topicsAndSearch() {
        val repo = ChatRepository(storage, userJid = "topics@example.org")
        val carol = repo.getOrCreateConversation("carol@example.org")
        val dave = repo.getOrCreateConversation("dave@example.org")
        // The topic title is trimmed. An incoming message with threadId "auto" creates a second
        // topic titled "auto", listed after the first.
        val topic = repo.createTopic(carol.id, " Поездка ")
        repo.sendMessage(carol.id, "билеты на поезд", threadId = topic.id)
        repo.receiveIncomingMessage(carol.id, "carol@example.org", "старый поезд", messageId = "t1", threadId = "auto")
        repo.receiveIncomingMessage(dave.id, "dave@example.org", "Поезд ушёл", messageId = "d1")
        repo.renameTopic(carol.id, topic.id, "Отпуск")
        assertEquals(listOf("Отпуск", "auto"), repo.getTopicsForConversation(carol.id).map { it.title })

        // Search runs across all conversations and ignores case. "поезд" matches the sent message,
        // carol's "старый поезд" and dave's "Поезд ушёл", for 3 hits in two conversations.
        val hits = repo.searchAllMessages("поезд")
        assertEquals(3, hits.size)
        assertEquals(setOf(carol.id, dave.id), hits.map { it.conversationId }.toSet())
        // A one-letter query returns nothing.
        assertTrue(repo.searchAllMessages("п").isEmpty())

        // Deleting the "auto" topic also removes its message, leaving only the message sent into
        // the renamed topic.
        repo.deleteTopic(carol.id, "auto")
        assertEquals(listOf("Отпуск"), repo.getTopicsForConversation(carol.id).map { it.title })
        assertEquals(listOf("билеты на поезд"), repo.getMessagesFlow(carol.id).value.map { it.body })
    }

    @Test
    fun backupImportMergesWithoutDuplicates() {
        val source = ChatRepository(storage, userJid = "backup@example.org")
        val erin = source.getOrCreateConversation("erin@example.org", "Erin")
        source.receiveIncomingMessage(erin.id, "erin@example.org", "первое", messageId = "e1")
        source.receiveIncomingMessage(erin.id, "erin@example.org", "второе", messageId = "e2")
        // The archive is a string. The last assertion shows that malformed JSON is rejected with
        // -1.
        val archive = source.exportBackupArchive()

        val target = ChatRepository(storage, userJid = "restored@example.org")
        // Each import reports 1. The second import of the same archive adds no conversation,
        // message or contact twice.
        assertEquals(1, target.importBackupArchive(archive))
        assertEquals(1, target.importBackupArchive(archive))
        assertEquals(listOf("erin@example.org"), target.conversations.value.map { it.contactJid })
        // The conversation keeps the id it had in the source account, so erin.id from the source
        // repository finds it here.
        assertEquals(listOf("e1", "e2"), target.getMessagesFlow(erin.id).value.map { it.id })
        assertEquals(listOf("erin@example.org"), target.savedContacts.value.map { it.jid })
        assertEquals(-1, target.importBackupArchive("{not json"))
    }
}
