/*
 * Keeps the chat state of one signed-in account: the conversation list, saved contacts,
 * per-conversation message lists, drafts, topics and group rooms, each held in flows or maps and
 * mirrored as JSON into key-value storage under keys suffixed with the account. Outgoing actions
 * change the local flow first, usually with a SENDING status, and then hand network work to
 * coroutines on the shared scope, where deliverPending sends one message at a time behind a mutex
 * and counts attempts. Incoming traffic reaches the repository through the listeners that
 * attachXmppClient starts, and ends in receiveIncomingMessage, the room handlers and the status
 * updaters. All of these find a chat's messages through getOrCreateChatMessages and move the
 * touched conversation to the top through updateConversationLastMessage. Message lists load lazily
 * from storage on first access and are written back after a short debounce on a single-threaded
 * dispatcher.
 */
package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.crypto.omemo.aesGcmDownloadUrl
import im.bridge.currentTimeMillis
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppConnectionStatus
import im.bridge.network.xmpp.XmppContact
import im.bridge.network.xmpp.XmppMuc
import im.bridge.platform.AppVisibility
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.getPlatformNotificationManager
import im.bridge.platform.platformNotificationManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * With a null storage nothing is persisted and every load yields empty data. The default scope
 * uses a SupervisorJob, so one failing coroutine does not cancel the others. userJid picks the
 * suffix that getStorageKey appends to every per-account key.
 */
class ChatRepository(
    internal val storage: PlatformSettingsStorage? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    userJid: String = ""
) {
    /**
     * Suffix for getStorageKey. switchUser stores it trimmed and lowercased. Form replies and call
     * logs also use it as the sender, falling back to "me@bridge" when it is blank.
     */
    private var currentUserJid: String = userJid
    /**
     * Set only by reloadDrafts. switchUser reloads drafts only after getDrafts has loaded them
     * once, so an account switch does not read drafts nobody has asked for.
     */
    private var draftsLoaded = false

    /**
     * Parent job of every collector that attachXmppClient launches. Cancelling it stops all of
     * them together and leaves the rest of the scope running.
     */
    private var listenersJob: Job? = null

    // Media picker used to cache attachment files; may be null.
    internal var mediaPicker: PlatformMediaPicker? = null
    /**
     * When null, every network branch in this class is skipped: sends stay local, reactions and
     * edits are not synced, and the group operations return false or null.
     */
    internal var xmppClient: XmppClient? = null

    /**
     * Stored JSON that carries extra fields still decodes, isLenient accepts relaxed syntax, and
     * encodeDefaults writes fields even when they equal their defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * Order is meaningful: creators and updateConversationLastMessage put the most recently
     * touched conversation at index 0.
     */
    private val _conversations = MutableStateFlow<List<ChatConversation>>(emptyList())
    val conversations: StateFlow<List<ChatConversation>> = _conversations.asStateFlow()

    /**
     * Contacts keyed by lowercased JID and matched case-insensitively. persistContacts writes them
     * back after each change.
     */
    private val _savedContacts = MutableStateFlow<List<SavedContact>>(emptyList())
    val savedContacts: StateFlow<List<SavedContact>> = _savedContacts.asStateFlow()

    /**
     * Cache of message flows by conversation id. A missing entry means the chat is not loaded yet,
     * not that it is empty. markEncrypted and updateMessageStatus act only on loaded entries.
     * switchUser and deleteConversation drop entries.
     */
    private val _messagesByChat = mutableMapOf<String, MutableStateFlow<List<ChatMessage>>>()

    /**
     * Kotlin runs this block before the properties declared below it are initialized, such as
     * persistDispatcher, the topic maps and the mutex. loadConversations and everything it calls
     * must therefore use only the fields declared above.
     */
    init {
        loadConversations()
    }

    // Debounced persistence to avoid synchronous + frequent disk writes on main thread (ANR prevention)
    // Single-threaded dispatcher so persistence writes never interleave.
    private val persistDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * Storage keys that already have a debounced write pending. Only coroutines on
     * persistDispatcher touch this set, so checks and updates never run in parallel.
     */
    private val persistScheduled = mutableSetOf<String>()

    /**
     * Topic lists per conversation, read from storage on first use. Topics discovered from message
     * thread ids are added here in memory only, until the next saveTopics call writes the whole
     * list.
     */
    private val _chatTopics = mutableMapOf<String, MutableList<ChatTopic>>()
    /**
     * Deleted topic ids per conversation. getTopicsForConversation uses them to hide topics and to
     * stop thread ids from bringing those topics back.
     */
    private val _deletedTopicIds = mutableMapOf<String, MutableSet<String>>()

    /**
     * Held for the whole of each deliverPending call, so at most one outgoing message is being
     * sent at any time across all conversations.
     */
    private val outboxMutex = Mutex()
    /**
     * Failed send attempts per message id. The entry is cleared on success, on final failure and
     * on a user retry. It lives in memory only, so a restart resets every count.
     */
    private val sendAttempts = mutableMapOf<String, Int>()
    /**
     * Maps a conversation id to its non-blank draft. setDraft removes the entry when the draft
     * becomes blank.
     */
    private val _drafts = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Room JID to occupant nick to that occupant's real JID. onRoomPresence fills it and
     * senderForNick reads it.
     */
    private val roomNickJid = mutableMapOf<String, MutableMap<String, String>>()

    /** The peer's last chat state ("composing", "paused"…) by bare JID; cleared when their message arrives. */
    val peerChatStates = MutableStateFlow<Map<String, String>>(emptyMap())

    // The active conversation is shared by every repository instance.
    internal var activeConversationId: String?
        get() = sharedActiveConversationId
        set(value) {
            // The value lives in the companion object, so every repository instance reads and
            // writes the same active conversation.
            sharedActiveConversationId = value
        }

    private fun detachListeners() {
        listenersJob?.cancel()
        listenersJob = null
    }

    fun useClientForSending(client: XmppClient) {
        xmppClient = client
    }

    /**
     * Opening a chat resets its unread count and clears any notification for it. Passing null only
     * clears the active id and leaves unread counts alone.
     */
    fun setActiveConversation(conversationId: String?) {
        activeConversationId = conversationId
        if (conversationId != null) {
            markAsRead(conversationId)
            try {
                // Notification ids are derived from the conversation id's hash.
                getPlatformNotificationManager().cancelNotification(conversationId.hashCode() and 0x7fffffff)
            } catch (_: Exception) { }
        }
    }

    /**
     * With no picker, sendMediaAttachment stores no cache file and forwardMessage falls back to
     * forwardAsText.
     */
    fun attachPlatformMediaPicker(picker: PlatformMediaPicker?) {
        mediaPicker = picker
    }

    /**
     * A null picker keeps the one already attached. All the listeners run under a fresh job, which
     * replaces those of any earlier attachment.
     */
    fun attachXmppClient(client: XmppClient, picker: PlatformMediaPicker? = null) {
        xmppClient = client
        if (picker != null) {
            mediaPicker = picker
        }
        // Only one repository listens to client events at a time.
        attached?.takeIf { it !== this }?.detachListeners()
        // Also cancels this instance's own earlier collectors, so calling attach twice never
        // collects each event twice.
        detachListeners()
        attached = this
        // The job is a child of the scope's job, so cancelling the scope ends the listeners. Being
        // a SupervisorJob, it keeps the other collectors alive when one fails, and cancelling
        // listenersJob stops only these coroutines.
        val job = SupervisorJob(scope.coroutineContext[Job])
        listenersJob = job
        val listenerScope = CoroutineScope(scope.coroutineContext + job)
        listenerScope.launch { collectRosterUpdates(client) }
        listenerScope.launch { attachIncomingMessages(client) }
        // The client asks for room members through this lambda. It returns the stored groupMembers
        // of the conversation whose contact JID equals the room, or an empty list for an unknown
        // room.
        client.roomMembersProvider = { room -> groupByRoom(room)?.groupMembers ?: emptyList() }
        listenerScope.launch { client.chatStates.collect { onChatState(it) } }
        listenerScope.launch { attachDeliveryReceipts(client, this@ChatRepository) }
        listenerScope.launch { collectReadReceipts(client) }
        listenerScope.launch { collectIncomingReactions(client) }
        listenerScope.launch { attachRoomMessages(client) }
        listenerScope.launch { attachRoomInvites(client) }
        listenerScope.launch { attachRoomPresences(client) }
        listenerScope.launch { attachRoomChanges(client, this@ChatRepository) }
        listenerScope.launch { collectAvatarUpdates(client) }
        listenerScope.launch { attachConnectionStatus(client) }
    }

    /**
     * Adds or replaces one entry keyed by the pair's first value. Receiving ("a", "composing") and
     * then ("a", "paused") leaves a single entry "a" to "paused".
     */
    private fun onChatState(state: Pair<String, String>) {
        peerChatStates.value = peerChatStates.value + state
    }

    /**
     * Upserts a saved contact for every roster entry and ensures a conversation exists,
     * unless the user has deleted the chat with that contact.
     */
    internal fun syncRoster(contacts: List<XmppContact>) {
        // An empty roster returns before anything is changed or written.
        if (contacts.isEmpty()) return
        val updated = _savedContacts.value.toMutableList()
        // The deleted-chat set is read from storage once, before the loop, and not once per entry.
        val deletedChatJids = getDeletedChatJids()
        for (xc in contacts) {
            // Saved contacts use the trimmed, lowercased JID. The deleted-set check below compares
            // against the same form, because addDeletedChatJid stores JIDs lowercased.
            val jid = xc.jid.trim().lowercase()
            if (jid.isBlank()) continue
            val index = updated.indexOfFirst { it.jid.equals(jid, ignoreCase = true) }
            // A blank roster name falls back to the capitalized local part: "user@host" becomes
            // "User".
            val displayName = xc.displayName.ifBlank {
                jid.substringBefore("@").replaceFirstChar { c -> c.uppercase() }
            }
            if (index >= 0) {
                updated[index] = updated[index].copy(displayName = displayName)
            } else {
                updated.add(SavedContact(jid = jid, displayName = displayName, addedAt = currentTime()))
            }
            if (jid !in deletedChatJids) {
                // getOrCreateConversation normalizes the raw JID itself and clears it from the
                // deleted set. That is why the deleted check has to come first, or a deleted chat
                // would be brought back.
                getOrCreateConversation(xc.jid, xc.displayName)
            }
            xmppClient?.let { client ->
                scope.launch { client.requestSubscription(jid) }
            }
        }
        // The contact list is published and written once after the loop, not once per entry.
        _savedContacts.value = updated
        persistContacts()
    }

    /**
     * The single clock this class uses for ids, timestamps and age checks, except createTopic,
     * which calls currentTimeMillis directly.
     */
    internal fun currentTime(): Long = currentTimeMillis()

    // Storage keys are scoped per signed-in account.
    private fun getStorageKey(baseKey: String): String {
        val user = currentUserJid.trim().lowercase()
        // For the base key "draft_c1" and a signed-in JID j, the key becomes "draft_c1_" followed
        // by j trimmed and lowercased. With no user the bare base key is used.
        return if (!user.isBlank()) "${baseKey}_$user" else baseKey
    }

    fun switchUser(newUserJid: String) {
        val normalized = newUserJid.trim().lowercase()
        // Switching to the same account, in normalized form, is a no-op and keeps every cache.
        if (normalized == currentUserJid) return
        currentUserJid = normalized
        // The message cache is cleared before anything reloads, so later calls to
        // getOrCreateChatMessages read the new account's keys instead of returning the old
        // account's flows.
        _messagesByChat.clear()
        loadConversations()
        // loadConversations already calls loadContacts, so this reads the contacts a second time.
        loadContacts()
        if (draftsLoaded) {
            reloadDrafts()
        }
    }

    /**
     * The set is read from storage on every call and never cached. A blank value or one that fails
     * to decode gives an empty set.
     */
    private fun getDeletedChatJids(): Set<String> {
        val raw = storage?.getString(getStorageKey(KEY_DELETED_CHATS), "")?.trim().orEmpty()
        if (raw.isEmpty()) return emptySet()
        return try {
            json.decodeFromString<Set<String>>(raw)
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * Read-modify-write of the stored set. A blank JID is ignored and storage errors are
     * swallowed.
     */
    private fun addDeletedChatJid(jid: String) {
        val normalized = jid.trim().lowercase()
        if (normalized.isBlank()) return
        val next = getDeletedChatJids().toMutableSet()
        next.add(normalized)
        try {
            storage?.putString(
                getStorageKey(KEY_DELETED_CHATS),
                json.encodeToString<Set<String>>(next)
            )
        } catch (_: Exception) { }
    }

    private fun removeDeletedChatJid(jid: String) {
        val normalized = jid.trim().lowercase()
        val next = getDeletedChatJids().toMutableSet()
        // Storage is written only when the JID was actually present. This matters because
        // getOrCreateConversation calls this function on every lookup.
        if (next.remove(normalized)) {
            try {
                storage?.putString(
                    getStorageKey(KEY_DELETED_CHATS),
                    json.encodeToString<Set<String>>(next)
                )
            } catch (_: Exception) { }
        }
    }

    /**
     * Decoded contacts replace the in-memory list. Missing or undecodable data gives an empty list
     * and leaves storage as it is.
     */
    private fun loadContacts() {
        val raw = storage?.getString(getStorageKey(KEY_CONTACTS), "")?.trim().orEmpty()
        if (raw.isNotEmpty()) {
            try {
                _savedContacts.value = json.decodeFromString<List<SavedContact>>(raw)
                return
            } catch (_: Exception) { }
        }
        _savedContacts.value = emptyList()
    }

    /**
     * Writes synchronously on the caller's thread, unlike messages, which go through the
     * persistMessages debounce.
     */
    private fun persistContacts() {
        try {
            val raw = json.encodeToString(_savedContacts.value)
            storage?.putString(getStorageKey(KEY_CONTACTS), raw)
        } catch (_: Exception) { }
    }

    /**
     * Upserts by JID, ignoring case. An existing contact keeps its addedAt and other fields and
     * gets only the new display name. A blank name is replaced by the derived one even for an
     * existing contact, so "user@host" with no name becomes "User". Returns the stored contact.
     */
    fun addSavedContact(jid: String, displayName: String = ""): SavedContact {
        val jid = jid.trim().lowercase()
        val displayName = displayName.ifBlank {
            jid.substringBefore("@").replaceFirstChar { c -> c.uppercase() }
        }
        val updated = _savedContacts.value.toMutableList()
        val index = updated.indexOfFirst { it.jid.equals(jid, ignoreCase = true) }
        val contact = if (index >= 0) {
            updated[index].copy(displayName = displayName).also { updated[index] = it }
        } else {
            SavedContact(jid = jid, displayName = displayName, addedAt = currentTime()).also { updated.add(it) }
        }
        _savedContacts.value = updated
        persistContacts()
        return contact
    }

    // Loads conversations from storage, dropping the demo chats.
    private fun loadConversations() {
        // Contacts load first, so the conversation list and contacts always come from the same
        // account key.
        loadContacts()
        val raw = storage?.getString(getStorageKey(KEY_CHATS), "")?.trim()
        if (!raw.isNullOrEmpty()) {
            try {
                val decoded = json.decodeFromString(ListSerializer(ChatConversation.serializer()), raw)
                    .filterNot { c -> listOf("1", "2", "3", "4").contains(c.id) || listOf("Арсений", "Middle-earth Ultima Group", "Системный администратор", "Поддержка Bridge").contains(c.displayName) }
                _conversations.value = decoded
                // The filtered list is written back at once, so removed entries also disappear
                // from storage.
                persistConversations()
                return
            } catch (e: Exception) { /* fallthrough to defaults */ }
        }
        // Data that is missing or fails to decode leads to an empty list being written, which
        // replaces whatever text was stored under the key.
        _conversations.value = emptyList()
        persistConversations()
    }

    /**
     * Applies the load-time filter to the list already in memory and persists the result.
     */
    fun clearDemoChats() {
        val cur = _conversations.value.filterNot { c -> listOf("1", "2", "3", "4").contains(c.id) || listOf("Арсений", "Middle-earth Ultima Group", "Системный администратор", "Поддержка Bridge").contains(c.displayName) }
        _conversations.value = cur
        persistConversations()
    }

    // ——— Persistence helpers ———
    private fun persistConversations() {
        try {
            val list = _conversations.value
            val encoded = json.encodeToString(ListSerializer(ChatConversation.serializer()), list)
            storage?.putString(getStorageKey(KEY_CHATS), encoded)
        } catch (_: Exception) {}
    }

    /**
     * Passes a 1000 ms delay instead of 300 ms. The only caller here is the correction path of
     * receiveIncomingMessage.
     */
    private fun persistMessagesDebounced(conversationId: String, delayMs: Long = 1000L) {
        // persistMessages already debounces and writes in the background
        persistMessages(conversationId, delayMs)
    }

    /**
     * Debounces per storage key. Three calls within 300 ms start one write, which goes out 300 ms
     * after the first call and carries the list as it is at that moment, with all three changes.
     */
    internal fun persistMessages(conversationId: String, delayMs: Long = 300L) {
        val key = getStorageKey("$KEY_MESSAGES_PREFIX$conversationId")
        scope.launch(persistDispatcher) {
            // add returns false when a write is already pending, so the later call ends here and
            // the first caller's delay decides when the write happens.
            if (!persistScheduled.add(key)) return@launch     // already scheduled
            delay(delayMs)
            // The key is removed before the list is read. A change that arrives after this point
            // schedules a new write instead of being lost.
            persistScheduled.remove(key)
            // If the conversation's cache entry is gone by now, as after deleteConversation,
            // nothing is written and the empty string stored there stays.
            val msgs = _messagesByChat[conversationId]?.value ?: return@launch
            try {
                storage?.putString(key, json.encodeToString(ListSerializer(ChatMessage.serializer()), msgs))
            } catch (_: Exception) {}
        }
    }

    /**
     * Returns the decoded list. Missing, blank, undecodable or empty data all give an empty list.
     * The result is not cached here.
     */
    private fun loadMessagesForChat(conversationId: String): List<ChatMessage> {
        val raw = storage?.getString(getStorageKey("$KEY_MESSAGES_PREFIX$conversationId"), "")?.trim()
        if (!raw.isNullOrEmpty()) {
            try {
                val loaded = json.decodeFromString(ListSerializer(ChatMessage.serializer()), raw)
                if (loaded.isNotEmpty()) return loaded
            } catch (_: Exception) {}
        }
        return emptyList()
    }

    /**
     * Queries shorter than two characters after trimming return nothing. Chats that are not loaded
     * are read from storage for each search without being cached. Results come back newest first
     * across all conversations.
     */
    fun searchAllMessages(query: String): List<SearchMessageResult> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val out = mutableListOf<SearchMessageResult>()
        _conversations.value.forEach { convo ->
            val msgs = _messagesByChat[convo.id]?.value ?: loadMessagesForChat(convo.id)
            msgs.forEach { msg ->
                if (msg.body.contains(q, ignoreCase = true)) {
                    out.add(SearchMessageResult(convo.id, convo.displayName, msg, makeSnippet(msg.body, q)))
                }
            }
        }
        return out.sortedByDescending { result -> result.message.timestamp }
    }

    /**
     * Same two-character minimum. Matches keep their stored order.
     */
    fun searchInConversation(conversationId: String, query: String): List<ChatMessage> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val msgs = _messagesByChat[conversationId]?.value ?: loadMessagesForChat(conversationId)
        return msgs.filter { it.body.contains(q, ignoreCase = true) }
    }

    /**
     * Cuts a window from 25 characters before the match to 45 after it. For a 200-character text
     * with a 5-character match at 100, start is 75 and end is 150, and the result is "…", the 75
     * characters with newlines turned into spaces, then "…".
     */
    private fun makeSnippet(text: String, query: String, maxLen: Int = 90): String {
        val idx = text.indexOf(query, ignoreCase = true)
        // If the match is not found, the first maxLen characters are returned with no ellipsis.
        if (idx == -1) return text.take(maxLen)
        val start = (idx - 25).coerceAtLeast(0)
        val end = (idx + query.length + 45).coerceAtMost(text.length)
        return buildString {
            if (start > 0) append("…")
            append(text.substring(start, end).replace("\n", " ").trim())
            if (end < text.length) append("…")
        }
    }

    /**
     * Empties the in-memory list without writing storage.
     */
    private fun initDefaultChats() {
        _conversations.value = emptyList()
    }

    /**
     * Returns the same flow instance for an id on every call, and storage is read only when the
     * flow is created. Writers replace its value, so observers always see whole lists.
     */
    fun getOrCreateChatMessages(conversationId: String): MutableStateFlow<List<ChatMessage>> {
        return _messagesByChat.getOrPut(conversationId) {
            MutableStateFlow(loadMessagesForChat(conversationId))
        }
    }

    // Expose a StateFlow of messages for UI collection (so UI updates reactively)
    fun getMessagesFlow(conversationId: String): StateFlow<List<ChatMessage>> {
        // A read-only view of the cached flow, so the UI sees every later value that the
        // repository writes.
        return getOrCreateChatMessages(conversationId).asStateFlow()
    }

    // ——— Topic support ———

    private fun loadDeletedTopics(conversationId: String): MutableSet<String> {
        // The key has the form "chat_deleted_topics_" plus the conversation id and does not go
        // through getStorageKey. A blank value or one that fails to decode gives an empty set.
        val raw = storage?.getString("chat_deleted_topics_$conversationId", "")?.takeIf { it.isNotBlank() }
        if (raw != null) {
            try {
                return json.decodeFromString(ListSerializer(String.serializer()), raw).toMutableSet()
            } catch (_: Exception) {}
        }
        return mutableSetOf()
    }

    private fun saveDeletedTopics(conversationId: String, set: Set<String>) {
        try {
            val arr = json.encodeToString(ListSerializer(String.serializer()), set.toList())
            storage?.putString("chat_deleted_topics_$conversationId", arr)
        } catch (_: Exception) {}
    }

    /**
     * Combines stored topics with thread ids found in the messages and leaves out deleted ids.
     * With messages in threads t1 and t2, stored topics [t1] and t2 deleted, the result is [t1]. A
     * discovered topic takes its thread id as its title.
     */
    fun getTopicsForConversation(conversationId: String): List<ChatTopic> {
        val deleted = _deletedTopicIds.getOrPut(conversationId) { loadDeletedTopics(conversationId) }
        val stored = _chatTopics.getOrPut(conversationId) { loadTopics(conversationId).toMutableList() }

        // Автообнаружение: добавить ChatTopic для каждого уникального threadId
        // из сообщений, если его нет в списке и он не удалён.
        val msgs = _messagesByChat.getOrPut(conversationId) { MutableStateFlow(loadMessagesForChat(conversationId)) }.value
        for (tid in msgs.mapNotNull { it.threadId }.distinct()) {
            if (tid !in deleted && stored.none { it.id == tid }) {
                stored.add(ChatTopic(id = tid, conversationId = conversationId, title = tid))
            }
        }
        return stored.filter { it.id !in deleted }
    }

    /**
     * Hides the topic for good through the persisted deleted set, then removes its stored entry,
     * its messages, its scroll anchor and its selection.
     */
    fun deleteTopic(conversationId: String, topicId: String) {
        // 1. Добавить в deleted-set
        val deleted = _deletedTopicIds.getOrPut(conversationId) { loadDeletedTopics(conversationId) }
        deleted.add(topicId)
        saveDeletedTopics(conversationId, deleted)

        // 2. Удалить из _chatTopics[conversationId]
        val stored = _chatTopics.getOrPut(conversationId) { loadTopics(conversationId).toMutableList() }
        stored.removeAll { it.id == topicId }
        saveTopics(conversationId, stored)

        // 3. Удалить сообщения этого топика из MutableStateFlow и сохранить
        val msgsFlow = _messagesByChat[conversationId]
        // Only a loaded flow is filtered. Messages still in storage keep their threadId, but the
        // deleted set stops them from bringing the topic back.
        if (msgsFlow != null) {
            msgsFlow.value = msgsFlow.value.filter { it.threadId != topicId }
            persistMessages(conversationId)
        }

        // 4. Очистить scrollAnchor и selectedTopic
        setScrollAnchor("$conversationId#$topicId", null)
        if (getSelectedTopic(conversationId) == topicId) setSelectedTopic(conversationId, null)
    }

    /**
     * An unknown topic id is a no-op. A blank new title keeps the old one. Topics found only
     * through discovery are in the cache too, so they can be renamed, and the rename writes them
     * to storage.
     */
    fun renameTopic(conversationId: String, topicId: String, newTitle: String) {
        val stored = _chatTopics.getOrPut(conversationId) { loadTopics(conversationId).toMutableList() }
        val idx = stored.indexOfFirst { it.id == topicId }
        if (idx >= 0) {
            val old = stored[idx]
            stored[idx] = old.copy(title = newTitle.trim().ifBlank { old.title })
            saveTopics(conversationId, stored)
        }
    }

    fun createTopic(conversationId: String, title: String): ChatTopic {
        val topic = ChatTopic(
            id = "topic_${currentTimeMillis()}_${(100..999).random()}",
            conversationId = conversationId,
            title = title.trim().ifBlank { "Тема #${(10..99).random()}" },
            createdAt = currentTimeMillis(),
            updatedAt = currentTimeMillis()
        )

        // Remove this topic's ID from deleted list if it was previously deleted
        _deletedTopicIds.getOrPut(conversationId) { loadDeletedTopics(conversationId) }.remove(topic.id)
        // The !! cannot throw, because the getOrPut just above guarantees the entry exists.
        saveDeletedTopics(conversationId, _deletedTopicIds[conversationId]!!)

        val list = _chatTopics.getOrPut(conversationId) { loadTopics(conversationId).toMutableList() }
        list.add(topic)
        saveTopics(conversationId, list)
        return topic
    }

    private fun saveTopics(conversationId: String, topics: List<ChatTopic>) {
        try {
            val str = json.encodeToString(ListSerializer(ChatTopic.serializer()), topics)
            // The key has the form "chat_topics_" plus the conversation id and is not scoped to
            // the account.
            storage?.putString("chat_topics_$conversationId", str)
        } catch (_: Exception) {}
    }

    private fun loadTopics(conversationId: String): List<ChatTopic> {
        val str = storage?.getString("chat_topics_$conversationId", "")
        if (!str.isNullOrBlank()) {
            try {
                return json.decodeFromString(ListSerializer(ChatTopic.serializer()), str)
            } catch (_: Exception) {}
        }
        return emptyList()
    }
    /**
     * Appends the message locally as SENDING, updates the conversation preview, hands a JSON copy
     * to onPacketSent, then either sends it through the outbox path or marks it SENT locally.
     */
    fun sendMessage(
        conversationId: String,
        text: String,
        type: MessageType = MessageType.TEXT,
        mediaUrl: String? = null,
        mediaSize: Long = 0,
        senderJid: String? = null,
        replyToId: String? = null,
        onPacketSent: ((ByteArray) -> Unit)? = null,
        threadId: String? = null,
    ) {
        val trimmed = text.trim()
        // Text that is blank after trimming sends nothing.
        if (trimmed.isEmpty()) return
        val now = currentTime()
        // Ids look like "msg_<ms>_<100..999>".
        val msgId = "msg_${now}_${(100..999).random()}"
        // The sender is chosen in this order: senderJid if not blank, then the stored
        // "cfg_user_jid", then "me@bridge".
        val sender = senderJid?.takeIf { it.isNotBlank() } ?: storage?.getString("cfg_user_jid", "")?.trim().orEmpty().ifBlank { "me@bridge" }
        val msg = ChatMessage(
            id           = msgId,
            conversationId = conversationId,
            senderJid    = sender,
            body         = trimmed,
            timestamp    = now,
            isIncoming   = false,
            status       = MessageDeliveryStatus.SENDING,
            type         = type,
            mediaUrl     = mediaUrl,
            mediaSize    = mediaSize,
            replyToId    = replyToId?.takeIf { it.isNotBlank() },
            replyToPreview = replyToId?.takeIf { it.isNotBlank() }?.let { quotePreview(conversationId, it) },
            threadId     = threadId?.takeIf { it.isNotBlank() },
        )
        val flow = getOrCreateChatMessages(conversationId)
        // The message is shown before any network work, so the UI updates at once with a SENDING
        // status.
        flow.value = flow.value + msg
        persistMessages(conversationId)
        // Media types get a fixed label in the chat list. Every other type shows the trimmed text.
        val lastPreview = when (type) {
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.VIDEO -> "📹 Видеозапись"
            MessageType.FILE  -> "📄 Документ"
            else              -> trimmed
        }
        // Moves the conversation to the top without touching the unread count.
        updateConversationLastMessage(conversationId, lastPreview, now)

        // Encode and hand the packet to the callback
        try {
            // The callback receives the message serialized as JSON and encoded as UTF-8 bytes.
            // Exceptions from encoding or from the callback are swallowed.
            val jsonBytes = json.encodeToString(ChatMessage.serializer(), msg).encodeToByteArray()
            onPacketSent?.invoke(jsonBytes)
        } catch (_: Exception) {}

        // Determine if this is a real XMPP message or local-only.
        // Contacts whose JID ends in @bridge are local-only.
        val conv = _conversations.value.find { it.id == conversationId }
        val contactJid = conv?.contactJid
        // A contact counts as a network peer only when its JID contains "@" and does not end with
        // "@bridge".
        val isRealXmppContact = contactJid != null &&
                contactJid.contains("@") &&
                !contactJid.endsWith("@bridge")
        if (xmppClient != null && isRealXmppContact) {
            // Hand the message to the background delivery
            scope.launch { deliverPending(conversationId, msgId) }
        } else {
            // Local-only: mark as sent after a short delay
            scope.launch {
                // Contacts that are local only, or a missing client, get SENT after 300 ms, and
                // nothing goes out.
                delay(300)
                updateMessageStatus(conversationId, msgId, MessageDeliveryStatus.SENT)
            }
        }
    }

    /** Whether an outgoing message that is still being sent can be retried. */
    private fun isRetryable(m: ChatMessage): Boolean {
        if (m.isIncoming || m.status != MessageDeliveryStatus.SENDING) return false
        // Form replies and call log entries use these id prefixes and are never sent through the
        // outbox.
        if (m.id.startsWith("form_") || m.id.startsWith("call_")) return false
        if (m.type == MessageType.CALL_LOG) return false
        return when {
            m.type == MessageType.TEXT -> true
            m.mediaUrl?.startsWith("http://") == true -> true
            m.mediaUrl?.startsWith("https://") == true -> true
            else -> false
        }
    }

    /**
     * Sends one queued message under outboxMutex and settles its status from the result and the
     * attempt count.
     */
    private suspend fun deliverPending(conversationId: String, msgId: String) {
        // With no client the message stays SENDING, so a later flushOutbox or retry can pick it
        // up.
        val client = xmppClient ?: return
        outboxMutex.withLock {
            val flow = getOrCreateChatMessages(conversationId)
            // The message is read again under the lock, because it may have been deleted, sent or
            // failed while this call waited.
            val m = flow.value.firstOrNull { it.id == msgId } ?: return
            // Only act if it's still queued for delivery.
            if (!isRetryable(m)) return
            val contactJid = _conversations.value.firstOrNull { it.id == conversationId }
                ?.contactJid ?: return
            // Only real XMPP addresses are sent to; internal "@bridge" contacts are skipped.
            if (!contactJid.contains("@") || contactJid.endsWith("@bridge")) return
            // Only forward http(s) media URLs; anything else is sent without a media link.
            // A send that throws counts as a failed attempt.
            val mediaUrl = m.mediaUrl.takeIf {
                it?.startsWith("http://") == true || it?.startsWith("https://") == true
            }
            // A false return and a thrown exception are both treated as a failed attempt.
            val sent = try {
                client.sendMessage(
                    contactJid, m.body, m.id, mediaUrl,
                    replyToId = m.replyToId, threadId = m.threadId
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope stops delivery instead of
                // counting as a failed attempt.
                throw e
            } catch (e: Exception) {
                BridgeLog.w("BridgeRepo", "send ${m.id} failed: ${e.message}")
                false
            }
            if (sent) {
                // Success clears the attempt counter.
                sendAttempts.remove(m.id)
                // Mark the message encrypted only if the client reports it went out encrypted.
                if (client.wasSentEncrypted(m.id)) markEncrypted(conversationId, m.id)
                updateMessageStatus(conversationId, m.id, MessageDeliveryStatus.SENT)
            } else {
                // Attempts are only counted while connected; an offline miss keeps the current count.
                val connected = client.connectionStatus.value == XmppConnectionStatus.CONNECTED
                // Only a miss while connected raises the count. When connected with no earlier
                // count, this is 1. A miss while offline keeps 0, so network outages never use up
                // attempts.
                val attempts = if (connected) (sendAttempts[m.id] ?: 0) + 1 else sendAttempts[m.id] ?: 0
                sendAttempts[m.id] = attempts
                // The client's reason is also stored as failReason if the message ends up FAILED.
                val blockReason = client.plaintextBlockReason(m.id)
                // Give up when the peer has no OMEMO, after 5 attempts, or once the message is older
                // than a day; otherwise keep it queued for the next reconnect.
                val tooOld = currentTime() - m.timestamp > 86_400_000L
                // A block reason equal to this fixed text ends retries at once, whatever the
                // count. Any other reason, including null, allows a retry while attempts stay
                // below 5 and the message is not too old. For example, the fifth failure while
                // connected gives attempts 5 and therefore FAILED.
                val retryLater = blockReason != "\u041d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e: \u0443 \u0441\u043e\u0431\u0435\u0441\u0435\u0434\u043d\u0438\u043a\u0430 \u043d\u0435\u0442 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u044f OMEMO (\u0441\u0442\u0430\u0440\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f Bridge \u0438\u043b\u0438 \u0434\u0440\u0443\u0433\u043e\u0439 \u043a\u043b\u0438\u0435\u043d\u0442). \u0411\u0435\u0437 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u044f Bridge \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442." &&
                    attempts < 5 && !tooOld
                if (!retryLater) {
                    sendAttempts.remove(m.id)
                    updateMessageStatus(conversationId, m.id, MessageDeliveryStatus.FAILED, blockReason)
                } else {
                    BridgeLog.i(
                        "BridgeRepo",
                        "Message ${m.id} queued (attempt $attempts, online=$connected), will retry on reconnect"
                    )
                }
            }
        }
    }

    /**
     * Re-sends every message that is still waiting for delivery, across all conversations,
     * in sorted order.
     */
    internal suspend fun flushOutbox() {
        // Works on a snapshot of the conversation list and loads every conversation's messages
        // into the cache.
        val pending = _conversations.value.toList().flatMap { conv ->
            getOrCreateChatMessages(conv.id).value
                .filter { isRetryable(it) }
                .map { conv.id to it }
        }
        if (pending.isEmpty()) return
        BridgeLog.i("BridgeRepo", "Outbox: ${pending.size} message(s) waiting for the network, sending")
        // Oldest first across all conversations. The calls run one after another, each waiting for
        // the mutex and for its send.
        pending.sortedBy { it.second.timestamp }.forEach { (conversationId, m) ->
            deliverPending(conversationId, m.id)
        }
    }

    /**
     * Explicit user retry of an outgoing message that ended up FAILED. Resets its attempt count,
     * sets it back to SENDING and runs the normal delivery path again.
     */
    fun retryMessage(conversationId: String, messageId: String) {
        val flow = getOrCreateChatMessages(conversationId)
        val msg = flow.value.firstOrNull { it.id == messageId } ?: return
        if (msg.isIncoming) return
        if (msg.status != MessageDeliveryStatus.FAILED) return
        // Resetting the count gives the user's retry the full five attempts.
        sendAttempts.remove(messageId)
        // The status has to be SENDING before deliverPending runs, because isRetryable rejects any
        // other status.
        updateMessageStatus(conversationId, messageId, MessageDeliveryStatus.SENDING)
        scope.launch {
            deliverPending(conversationId, messageId)
        }
    }

    // ── Lookup helpers ────────────────────────────────────────────────────────────────────────

    internal fun findChatWithMessage(msgId: String): Pair<String, MutableStateFlow<List<ChatMessage>>>? {
        // First: check chats that have already been loaded
        for ((chatId, flow) in _messagesByChat.entries.toList()) {
            if (flow.value.any { it.id == msgId }) return Pair(chatId, flow)
        }
        // Second: probe unloaded chats by creating/loading their flow
        for (conv in _conversations.value.toList()) {
            if (!_messagesByChat.containsKey(conv.id)) {
                val flow = getOrCreateChatMessages(conv.id)
                if (flow.value.any { it.id == msgId }) return Pair(conv.id, flow)
            }
        }
        return null
    }
    /**
     * Marks every outgoing message up to and including msgId as READ. With [out SENT, in, out
     * DELIVERED, out SENDING, target out SENT, out SENT] the first, third and fifth become READ,
     * and the SENDING one and the one after the target stay as they are.
     */
    internal fun markOutgoingReadUpTo(msgId: String) {
        val location = findChatWithMessage(msgId)
        if (location == null) {
            // A marker for a message in no chat is only logged.
            BridgeLog.d("BridgeRepo", "Read marker for unknown message $msgId ignored")
            return
        }
        val (chatKey, chatStateFlow) = location
        val currentList = chatStateFlow.value
        val targetIndex = currentList.indexOfFirst { it.id == msgId }
        if (targetIndex < 0) return

        // Incoming messages are skipped, and so are FAILED and SENDING ones, because a read marker
        // cannot apply to something that never went out.
        val updatedList = currentList.mapIndexed { index, message ->
            if (
                index <= targetIndex &&
                !message.isIncoming &&
                message.status != MessageDeliveryStatus.FAILED &&
                message.status != MessageDeliveryStatus.SENDING &&
                message.status != MessageDeliveryStatus.READ
            ) {
                message.copy(status = MessageDeliveryStatus.READ)
            } else {
                message
            }
        }

        chatStateFlow.value = updatedList
        persistMessages(chatKey)
    }

    /**
     * Only the step from READ down to DELIVERED is refused. Every other change, including READ to
     * SENT or to FAILED, is applied. The list is persisted even when nothing changed.
     */
    fun updateMessageDeliveryStatusById(msgId: String, newStatus: MessageDeliveryStatus) {
        val location = findChatWithMessage(msgId) ?: return
        val (chatKey, chatStateFlow) = location
        val updatedList = chatStateFlow.value.map { msg ->
            if (msg.id == msgId) {
                // Don't downgrade READ back to DELIVERED
                val shouldUpdate = !(msg.status == MessageDeliveryStatus.READ && newStatus == MessageDeliveryStatus.DELIVERED)
                if (shouldUpdate) msg.copy(status = newStatus) else msg
            } else msg
        }
        chatStateFlow.value = updatedList
        persistMessages(chatKey)
    }

    /**
     * Sends a media attachment (image, video, audio or document) to the given conversation.
     * Saves the file to the cache and adds the message locally first, then hands the upload
     * off to a background coroutine.
     */
    fun sendMediaAttachment(
        conversationId: String,
        fileBytes: ByteArray,
        fileName: String,
        contentType: String,
        type: MessageType,
        senderJid: String? = null,
        onPacketSent: ((ByteArray) -> Unit)? = null,
        onComplete: ((Boolean) -> Unit)? = null,
        isForwarded: Boolean = false,
        caption: String? = null,
        threadId: String? = null,
    ) {
        // The client is captured now, and the upload coroutine uses this value even if another
        // client is attached later.
        val client = this.xmppClient
        // Resolve contactJid from the conversation list by id.
        val conv = _conversations.value.firstOrNull { it.id == conversationId }
        // May be null when the conversation is unknown. The upload receives that null as its
        // recipient.
        val contactJid = conv?.contactJid

        val timestamp = currentTime()
        val uniqueFileName =
            if (fileName.contains(timestamp.toString()) || fileName.startsWith("voice_") || fileName.startsWith("omemo_")) {
                fileName
            } else {
                "media_${timestamp}_$fileName"
            }

        // Store the cache file and keep its path.
        val filePath = mediaPicker?.saveCacheFile(fileBytes, uniqueFileName)
        val msgId = "msg_${timestamp}_${(100..999).random()}"
        // A blank caption counts as no caption.
        val trimmedCaption = caption?.trim()?.takeIf { it.isNotEmpty() }
        // The body is the caption if there is one. Otherwise audio gets a fixed label and every
        // other type gets the original file name.
        val messageText = trimmedCaption ?: when (type) {
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            else -> fileName
        }

        val resolvedSender = senderJid?.takeIf { it.isNotBlank() } ?: run {
            // This local value shadows the field of the same name, and here the stored
            // "cfg_user_jid" is read instead of the field.
            val currentUserJid = storage?.getString("cfg_user_jid", "")?.trim().orEmpty()
            currentUserJid.ifBlank { "me@bridge" }
        }

        val optMsg = ChatMessage(
            id = msgId,
            conversationId = conversationId,
            senderJid = resolvedSender,
            body = messageText,
            timestamp = timestamp,
            isIncoming = false,
            status = MessageDeliveryStatus.SENDING,
            type = type,
            mediaUrl = filePath,
            mediaSize = fileBytes.size.toLong(),
            isForwarded = isForwarded,
            threadId = threadId?.takeIf { it.isNotBlank() },
        )
        val chatStateFlow = getOrCreateChatMessages(conversationId)
        chatStateFlow.value = chatStateFlow.value + optMsg
        persistMessages(conversationId)

        // Anything other than image, audio or video, including TEXT, gets the document label.
        val previewText = when (type) {
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.VIDEO -> "📹 Видеозапись"
            else -> "📄 Документ"
        }
        updateConversationLastMessage(conversationId, previewText, timestamp)

        // The upload runs in the background. onComplete is passed on to it and is not called here.
        scope.launch {
            uploadMediaAttachment(
                fileBytes = fileBytes,
                conversationId = conversationId,
                msgId = msgId,
                messagesFlow = chatStateFlow,
                client = client,
                toJid = contactJid,
                type = type,
                fileName = fileName,
                captionText = trimmedCaption,
                threadId = threadId,
                localUri = filePath,
                onComplete = onComplete,
            )
        }
    }

    /**
     * Toggles a reaction for the current user on a specific message and syncs it to contact.
     */
    fun toggleReaction(conversationId: String, messageId: String, emoji: String, userJid: String) {
        val chatStateFlow = getOrCreateChatMessages(conversationId)
        // Normalize userJid: strip resource and lowercase for consistent matching.
        val normalizedUserJid = userJid.substringBefore("/").trim().lowercase()
        val actorKey = normalizedUserJid.ifBlank { "me" }
        val updatedList = chatStateFlow.value.map { msg ->
            if (msg.id == messageId) {
                val currentReactors = msg.reactions[emoji] ?: emptyList()
                val updatedReactions = msg.reactions.toMutableMap()
                // When the last reactor of an emoji leaves, the key is removed, so no empty lists
                // remain in the map.
                if (currentReactors.contains(actorKey)) {
                    val newReactors = currentReactors - actorKey
                    if (newReactors.isEmpty()) updatedReactions.remove(emoji)
                    else updatedReactions[emoji] = newReactors
                } else {
                    updatedReactions[emoji] = currentReactors + actorKey
                }
                msg.copy(reactions = updatedReactions)
            } else msg
        }
        chatStateFlow.value = updatedList
        persistMessages(conversationId)

        // Sync the reaction over XMPP only for contacts with a real JID (not ending in @bridge).
        val conv = _conversations.value.firstOrNull { it.id == conversationId }
        val contactJid = conv?.contactJid
        val client = xmppClient
        // Reactions sync only to real JIDs, using the same rule as sendMessage.
        if (client != null && contactJid != null && contactJid.contains("@") && !contactJid.endsWith("@bridge")) {
            scope.launch {
                // The list is read again inside the coroutine, and the peer gets the set of emojis
                // the actor now holds, which replaces what the peer had before. The list is empty
                // after the last reaction is removed. If the message is gone, the toggled emoji
                // alone is sent.
                val msg = getOrCreateChatMessages(conversationId).value.firstOrNull { it.id == messageId }
                val emojis = if (msg == null) listOf(emoji) else
                    msg.reactions.filterValues { it.contains(actorKey) }.keys.toList()
                client.sendReaction(contactJid, messageId, emojis)
            }
        }
    }

    /**
     * Applies a full reaction set from a contact.
     * Strips the contact's previous reactions and applies the new set atomically.
     * If the contact reacted at all to one of our outgoing messages, marks our outgoing messages as READ.
     */
    fun applyContactReactions(conversationId: String, messageId: String, senderJid: String, emojis: List<String>) {
        val chatStateFlow = getOrCreateChatMessages(conversationId)
        val bareSender = senderJid.substringBefore("/").trim().lowercase()
        // 👀 is not shown as a visible reaction.
        val visibleEmojis = emojis.filter { it != SEEN_REACTION }
        val updatedList = chatStateFlow.value.map { msg ->
            if (msg.id == messageId) {
                // Build new reactions map: remove sender from any emoji they currently have.
                val currentReactions = msg.reactions.mapValues { (_, jids) -> jids - bareSender }
                    .filterValues { it.isNotEmpty() }
                val updatedReactions = currentReactions.toMutableMap()
                for (emoji in visibleEmojis) {
                    updatedReactions[emoji] = (updatedReactions[emoji] ?: emptyList()) + bareSender
                }
                msg.copy(reactions = updatedReactions)
            } else msg
        }
        chatStateFlow.value = updatedList
        persistMessages(conversationId)
        // Any reaction (positive or negative) means the contact saw the message.
        // Mark our outgoing messages up to this one as READ.
        val targetMsg = getOrCreateChatMessages(conversationId).value.firstOrNull { it.id == messageId }
        // Only a non-empty set on one of our outgoing messages marks it as read. Withdrawing every
        // reaction does not.
        if (emojis.isNotEmpty() && targetMsg != null && !targetMsg.isIncoming) {
            markOutgoingReadUpTo(messageId)
        }
    }

    /**
     * Receives an incoming reaction from a contact.
     * NOTE: For receiving full state updates, use applyContactReactions instead.
     */
    fun receiveReaction(conversationId: String, messageId: String, emoji: String, senderJid: String) {
        val chatStateFlow = getOrCreateChatMessages(conversationId)
        val bareSender = senderJid.substringBefore("/").trim().lowercase()
        val updatedList = chatStateFlow.value.map { msg ->
            if (msg.id == messageId) {
                val currentReactors = msg.reactions[emoji] ?: emptyList()
                val updatedReactions = msg.reactions.toMutableMap()
                if (!currentReactors.contains(bareSender)) {
                    updatedReactions[emoji] = currentReactors + bareSender
                }
                msg.copy(reactions = updatedReactions)
            } else msg
        }
        chatStateFlow.value = updatedList
        persistMessages(conversationId)
    }

    /**
     * Marks every incoming unread message as READ and remembers the last one in list order, which
     * is the one the read marker names.
     */
    fun markConversationMessagesAsRead(conversationId: String, userJid: String) {
        val state = getOrCreateChatMessages(conversationId)
        var changed = false
        var lastReadMessageId: String? = null
        state.value = state.value.map { message ->
            if (message.isIncoming && message.status != MessageDeliveryStatus.READ) {
                changed = true
                lastReadMessageId = message.id
                message.copy(status = MessageDeliveryStatus.READ)
            } else {
                message
            }
        }
        // When nothing changed, storage is not written, the unread count is not reset and no
        // marker is sent.
        if (changed) {
            persistMessages(conversationId)
            markAsRead(conversationId)
            val conv = _conversations.value.firstOrNull { it.id == conversationId }
            val remoteJid = conv?.contactJid
            val client = xmppClient
            // Read markers go only to one-to-one real JIDs. Room JIDs are excluded.
            if (client != null && remoteJid != null && lastReadMessageId != null
                && remoteJid.contains("@") && !remoteJid.endsWith("@bridge")
                && !XmppMuc.isRoomJid(remoteJid)
            ) {
                scope.launch { sendReadMarker(client, remoteJid, lastReadMessageId!!) }
            }
        }
    }

    // --- Profile / Avatar Updates ---

    fun updateAvatarForJid(jid: String, avatarUrl: String) {
        val bare = jid.substringBefore("/").trim().lowercase()
        if (bare.isBlank() || avatarUrl.isBlank()) return
        _conversations.value = _conversations.value.map { conv ->
            if (conv.contactJid.substringBefore("/").lowercase() == bare) {
                conv.copy(avatarUrl = avatarUrl)
            } else {
                conv
            }
        }
        persistConversations()

        _savedContacts.value = _savedContacts.value.map { contact ->
            if (contact.jid.substringBefore("/").lowercase() == bare) {
                contact.copy(avatarUrl = avatarUrl)
            } else {
                contact
            }
        }
        persistContacts()
    }


    // --- Messaging ---
    fun receiveIncomingMessage(
        conversationId: String,
        senderJid: String,
        body: String,
        type: MessageType = MessageType.TEXT,
        mediaUrl: String? = null,
        mediaSize: Long = 0,
        replaceId: String? = null,
        replyId: String? = null,
        messageId: String? = null,
        isEncrypted: Boolean = false,
        quickReplies: List<QuickReply> = emptyList(),
        form: ChatForm? = null,
        fromMarkup: Boolean = false,
        historyTimestamp: Long? = null,
        threadId: String? = null,
        outgoing: Boolean = false
    ) {
        // A non-null historyTimestamp marks an archived message. It then sorts by time and cannot
        // replace a newer preview.
        val historyArchive = historyTimestamp != null
        val actualTimestamp = historyTimestamp ?: currentTime()
        // Only text goes through extractChoices, which returns the cleaned body and the extracted
        // choices. Other types keep their body unchanged.
        val (cleanBody, choices) = if (type == MessageType.TEXT) {
            extractChoices(body, fromMarkup)
        } else {
            Pair(body, emptyList<QuickReply>())
        }

        // Explicit replies come before extracted ones, duplicates by value keep their first
        // occurrence, and the list is capped at MAX_QUICK_REPLIES.
        val mergedQuickReplies = (quickReplies + choices).distinctBy { it.value }.take(MAX_QUICK_REPLIES)

        if (!replaceId.isNullOrBlank()) {
            val messages = getOrCreateChatMessages(conversationId)
            // A correction applies only when the target is stored. Otherwise the code falls
            // through and stores it as a new message.
            if (messages.value.any { it.id == replaceId }) {
                messages.value = messages.value.map {
                    if (it.id == replaceId) it.copy(
                        body = cleanBody,
                        isEdited = true,
                        quickReplies = if (mergedQuickReplies.isNotEmpty()) mergedQuickReplies else it.quickReplies,
                        formData = form ?: it.formData
                    ) else it
                }
                persistMessagesDebounced(conversationId)
                val isActiveChat = activeConversationId == conversationId
                val convRef = _conversations.value.find { it.id == conversationId }
                // A correction raises the unread count only from 0 to 1, so repeated edits never
                // add up.
                val shouldIncrement = !isActiveChat && !outgoing
                    && (convRef?.unreadCount ?: 0) == 0
                updateConversationLastMessage(
                    conversationId, markdownPreview(cleanBody), actualTimestamp, shouldIncrement
                )
                return
            }
        }

        val finalId = when {
            // An unmatched replaceId becomes the id of the new message. A correction that arrives
            // before its original is stored under the original's id, and the original is dropped
            // as a duplicate when it arrives later.
            !replaceId.isNullOrBlank() -> replaceId
            !messageId.isNullOrBlank() -> messageId
            else -> "in_${actualTimestamp}_${(100..999).random()}"
        }
        val existingMsgs = getOrCreateChatMessages(conversationId).value
        // Messages redelivered by the server or repeated in the archive are recognized by id and
        // ignored.
        if (existingMsgs.any { it.id == finalId }) {
            BridgeLog.d("BridgeRepo", "Duplicate incoming message $finalId ignored")
            return
        }
        val quotePreview = if (!replyId.isNullOrBlank()) quotePreview(conversationId, replyId) else null

        val newMsg = ChatMessage(
            id = finalId,
            conversationId = conversationId,
            senderJid = senderJid,
            body = cleanBody,
            timestamp = actualTimestamp,
            isIncoming = !outgoing,
            status = if (outgoing) MessageDeliveryStatus.SENT else MessageDeliveryStatus.DELIVERED,
            type = type,
            mediaUrl = mediaUrl,
            mediaSize = mediaSize,
            isEncrypted = isEncrypted,
            replyToId = replyId,
            replyToPreview = quotePreview,
            quickReplies = mergedQuickReplies,
            formData = form,
            threadId = threadId?.takeIf { it.isNotBlank() }
        )

        val messagesState = getOrCreateChatMessages(conversationId)
        // Archived messages are sorted into place by timestamp. Live ones are appended, so the
        // list stays ordered only as long as live messages arrive in time order.
        messagesState.value = if (historyArchive) {
            (messagesState.value + newMsg).sortedBy { it.timestamp }
        } else {
            messagesState.value + newMsg
        }
        persistMessages(conversationId)


        val lastMsgText = when (type) {
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.VIDEO -> "📹 Видеозапись"
            MessageType.FILE -> "📄 Документ"
            else -> markdownPreview(cleanBody).ifBlank { mergedQuickReplies.firstOrNull()?.label ?: "" }
        }

        if (historyArchive) {
            val existingTs = _conversations.value.firstOrNull { it.id == conversationId }?.lastMessageTimestamp ?: 0L
            // An archived message no newer than the current preview leaves the preview and the
            // unread count untouched.
            if (actualTimestamp <= existingTs) return
        }
        val isActiveChat = activeConversationId == conversationId
        // Unread rises unless the chat is the active one or the message is our own. Whether the
        // app is in the foreground is not checked here.
        updateConversationLastMessage(
            conversationId,
            lastMsgText,
            actualTimestamp,
            !(isActiveChat || outgoing)
        )
    }

    fun quotePreview(conversationId: String, messageId: String): String? {
        val msg = getOrCreateChatMessages(conversationId).value.firstOrNull { it.id == messageId } ?: return null
        val text = msg.body.replace("\n", " ").trim().let { raw ->
            if (raw.startsWith("aesgcm://") || raw.contains("aesgcm://")) {
                raw.replace(Regex("aesgcm://[^\\s]+"), "").trim()
            } else raw
        }
        if (text.isNotEmpty()) {
            return text.take(80)
        }
        return when (msg.type) {
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.VIDEO -> "📹 Видеозапись"
            MessageType.FILE -> "📄 Документ"
            else -> null
        }
    }

    fun getDraft(conversationId: String): String {
        // Drafts are stored per account and per conversation. With no storage the draft is always
        // empty.
        return storage?.getString(getStorageKey("draft_$conversationId"), "") ?: ""
    }

    fun setDraft(conversationId: String, text: String) {
        val key = getStorageKey("draft_$conversationId")
        val current = storage?.getString(key, "") ?: ""
        // An unchanged text causes no write and no flow update.
        if (current == text) return
        storage?.putString(key, text)
        // A blank text is still written to storage as given, but its entry is removed from the
        // map.
        _drafts.value = if (text.isBlank()) {
            _drafts.value - conversationId
        } else {
            _drafts.value + (conversationId to text)
        }
    }

    /** Returns the drafts map, loading it from storage on first access. */
    fun getDrafts(): StateFlow<Map<String, String>> {
        // Storage is read on the first call only. After that the flow changes through setDraft and
        // switchUser.
        if (!draftsLoaded) reloadDrafts()
        return _drafts
    }

    private fun reloadDrafts() {
        draftsLoaded = true
        // Only conversations in the current list are scanned, so drafts of deleted conversations
        // stay in storage without showing up.
        _drafts.value = _conversations.value.mapNotNull { conv ->
            val draft = getDraft(conv.id)
            if (draft.isNotBlank()) conv.id to draft else null
        }.toMap()
    }

    // --- Scroll position persistence per chat ---

    fun getScrollAnchor(conversationId: String): String? {
        val key = getStorageKey("scroll_anchor_$conversationId")
        // A stored empty string counts as no anchor.
        return storage?.getString(key, "")?.takeIf { it.isNotBlank() }
    }

    /** Null clears the saved anchor. */
    fun setScrollAnchor(conversationId: String, anchor: String?) {
        val key = getStorageKey("scroll_anchor_$conversationId")
        // Clearing writes an empty string instead of removing the key.
        storage?.putString(key, anchor ?: "")
    }

    // --- Selected topic persistence per chat ---

    fun getSelectedTopic(conversationId: String): String? {
        val key = getStorageKey("selected_topic_$conversationId")
        // Uses the same empty-string-means-none rule as scroll anchors.
        return storage?.getString(key, "")?.takeIf { it.isNotBlank() }
    }

    fun setSelectedTopic(conversationId: String, topicId: String?) {
        val key = getStorageKey("selected_topic_$conversationId")
        storage?.putString(key, topicId ?: "")
    }

    /** Заглушить чат на время (до [untilMs]). */
    fun setMuted(conversationId: String, untilMs: Long) {
        _conversations.value = _conversations.value.map {
            // untilMs is stored as mutedUntil. The notification paths in this class check muting
            // through the conversation's isMutedNow with the current time.
            if (it.id == conversationId) it.copy(isMuted = false, mutedUntil = untilMs) else it
        }
        persistConversations()
    }

    /** Закрепить / открепить чат. */
    fun setPinned(conversationId: String, pinned: Boolean) {
        _conversations.value = _conversations.value.map {
            if (it.id == conversationId) it.copy(isPinned = pinned) else it
        }
        persistConversations()
    }

    /** Перенести чат в архив / вернуть в общий список. */
    fun setArchived(conversationId: String, archived: Boolean) {
        _conversations.value = _conversations.value.map {
            if (it.id == conversationId) {
                it.copy(
                    isArchived = archived,
                    // В архиве чат не остаётся закреплённым.
                    isPinned = if (archived) false else it.isPinned
                )
            } else it
        }
        persistConversations()
    }

    /** Передавать ли собеседнику событие «печатает…» (настройка, по умолчанию вкл). */
    fun isTypingIndicatorEnabled(): Boolean = storage?.getBoolean(NotificationPrefs.KEY_SEND_TYPING, true) ?: true

    // ─── Интерактивные macro-формы (XEP-0004) ────────────────────────────────
    // Форма приходит как [ChatMessage] с `formData != null`. Ответ — [answerFormChoice]:
    // он уходит отправителю формы через [xmppClient].

    /**
     * Отвечает на macro-форму нажатием кнопки с выбранным пунктом [label] и пишет об
     * этом в чат (как обычный свой ответ).
     */
    fun answerFormChoice(conversationId: String, messageId: String, label: String, answer: String) {
        val flow = getOrCreateChatMessages(conversationId)
        val original = flow.value.find { it.id == messageId } ?: return
        val formData = original.formData ?: return

        val displayText = label.ifBlank { answer }
        val now = currentTime()
        // The "form_" prefix keeps isRetryable and flushOutbox from ever resending this reply.
        // sendFormChoice receives this repository and replyId, so it can update the reply's
        // status.
        val replyId = "form_${now}_${(100..999).random()}"
        val reply = ChatMessage(
            id = replyId,
            conversationId = conversationId,
            senderJid = currentUserJid.ifBlank { "me@bridge" },
            body = displayText,
            timestamp = now,
            isIncoming = false,
            status = MessageDeliveryStatus.SENDING
        )
        // Отмечаем сообщение ответом и добавляем свой ответ в чат.
        flow.value = flow.value.map {
            if (it.id == messageId) it.copy(answeredReply = answer) else it
        } + reply
        persistMessages(conversationId)
        updateConversationLastMessage(conversationId, displayText, now)

        val contactJid = _conversations.value.find { it.id == conversationId }?.contactJid
        val client = xmppClient
        // Unlike the other send paths, no "@bridge" check is made here. Any known contact JID is
        // used.
        if (client != null && contactJid != null) {
            scope.launch { client.sendFormChoice(contactJid, formData, answer, this@ChatRepository, replyId) }
        } else {
            // With no client or no contact the reply becomes FAILED at once.
            updateMessageDeliveryStatusById(replyId, MessageDeliveryStatus.FAILED)
        }
    }

    /** Запоминает нажатие кнопки интерактивного сообщения. */
    fun answerQuickReply(conversationId: String, messageId: String, value: String) {
        val flow = getOrCreateChatMessages(conversationId)
        if (flow.value.none { it.id == messageId }) return
        flow.value = flow.value.map { if (it.id == messageId) it.copy(answeredReply = value) else it }
        persistMessages(conversationId)
    }

    /**
     * Записать в локальную ленту чата событие о звонке ([isIncoming] — входящий,
     * иначе исходящий). Адрес без `@` пропускается.
     */
    fun addCallLog(peerJid: String, body: String, isIncoming: Boolean) {
        // Ресурс после «/» отбрасывается.
        val resolvedPeer = peerJid.substringBefore("/").trim()
            .takeIf { "@" in it } ?: return
        // Creates the conversation if needed, and clears the peer from the deleted set.
        val conversation = getOrCreateConversation(resolvedPeer)
        val now = currentTime()
        val msg = ChatMessage(
            id = "call_${now}_${(100..999).random()}",
            conversationId = conversation.id,
            senderJid = if (isIncoming) resolvedPeer else currentUserJid.ifBlank { "me@bridge" },
            body = body,
            timestamp = now,
            isIncoming = isIncoming,
            status = MessageDeliveryStatus.READ,
            type = MessageType.CALL_LOG
        )
        val flow = getOrCreateChatMessages(conversation.id)
        flow.value = flow.value + msg
        persistMessages(conversation.id)
        // В списке диалогов — кратко, без длительности/даты.
        updateConversationLastMessage(conversation.id, "📞 " + body.substringBefore(" · "), now)
    }

    /**
     * Finds a conversation by bare, lowercased contact JID, or creates one, which also saves the
     * contact. A blank name falls back to the capitalized local part.
     */
    fun getOrCreateConversation(jid: String, name: String = ""): ChatConversation {
        val jidNorm = jid.trim().substringBefore("/").lowercase()
        // The deleted mark is cleared even when the conversation already exists, so any lookup
        // undeletes the JID for roster sync.
        removeDeletedChatJid(jidNorm)
        val existing = _conversations.value.find {
            it.contactJid.substringBefore("/").lowercase() == jidNorm
        }
        if (existing != null) return existing
        val displayName = name.ifBlank {
            jidNorm.substringBefore("@").replaceFirstChar { it.uppercase() }
        }
        addSavedContact(jidNorm, displayName)
        return createConversation(displayName, jidNorm)
    }

    /**
     * Prepends a new conversation with an id of the form "c_<ms>". An empty JID gets a local-only
     * address built from the name without spaces: "New Team" becomes "newteam@bridge". The message
     * flow for the id is reset to empty and persisted.
     */
    fun createConversation(name: String, jid: String): ChatConversation {

        val timestamp = currentTime()
        val conv = ChatConversation(
            id = "c_$timestamp",
            contactJid = jid.ifEmpty { "${name.lowercase().replace(" ", "")}@bridge" },
            displayName = name.ifEmpty { "Новый контакт" },
            lastMessageBody = "Чат создан",
            lastMessageTimestamp = timestamp,
            unreadCount = 0
        )
        removeDeletedChatJid(conv.contactJid)
        addSavedContact(conv.contactJid, conv.displayName)

        _conversations.value = listOf(conv) + _conversations.value
        persistConversations()
        getOrCreateChatMessages(conv.id).value = emptyList()
        persistMessages(conv.id)
        return conv
    }

    /**
     * Persists on every call, even when the count is already 0.
     */
    fun markAsRead(conversationId: String) {
        _conversations.value = _conversations.value.map {
            if (it.id == conversationId) it.copy(unreadCount = 0) else it
        }
        persistConversations()
    }

    fun getConversationById(conversationId: String): ChatConversation? = _conversations.value.find { it.id == conversationId }

    /** How many conversations are archived, following the conversation list. */
    fun getArchivedCount(): Flow<Int> = conversations.map { list -> list.count { it.isArchived } }

    /** Применить полученный аватар к диалогу. */
    fun updateAvatar(conversationId: String, avatarUrl: String?) {
        // A null URL clears the avatar.
        _conversations.value = _conversations.value.map {
            if (it.id == conversationId) it.copy(avatarUrl = avatarUrl) else it
        }
        persistConversations()
    }

    // ── Группы (MUC) ────────────────────────────────────────────────────────

    /** Мой бар-JID в MUC (`ownNick@mucDomain`) в нижнем регистре; пусто без клиента. */
    private fun myBareJid(): String = xmppClient?.let { "${it.ownNick}@${it.mucDomain}" }.orEmpty().lowercase()

    /** Диалог-группа по JID комнаты, либо null. */
    private fun groupByRoom(room: String): ChatConversation? =
        _conversations.value.find { it.contactJid.equals(room, ignoreCase = true) }

    /** Реальная XEP-0045 группа: JID диалога — JID комнаты. */
    fun isRealGroup(conv: ChatConversation?): Boolean =
        conv != null && XmppMuc.isRoomJid(conv.contactJid)

    /** Права владельца: владелец группы — это я. */
    fun canManageGroup(conv: ChatConversation?): Boolean =
        conv != null && isRealGroup(conv) &&
            !conv.groupOwner.isBlank() && conv.groupOwner.equals(myBareJid(), ignoreCase = true)

    /**
     * Перезайти во все известные MUC-комнаты и обновить список участников (XEP-0045).
     */
    internal suspend fun joinAllRooms() {
        val client = xmppClient ?: return
        for (conv in _conversations.value.toList()) {
            if (XmppMuc.isRoomJid(conv.contactJid)) {
                client.joinRoom(conv.contactJid)
                refreshGroupMembers(conv.contactJid)
            }
        }
    }
    /** Pull the member roster + owner for one MUC room from the live connection. */
    internal suspend fun refreshGroupMembers(room: String) {
        val client = xmppClient ?: return
        val occupants = client.fetchRoomMembers(room) ?: return
        val jids = occupants.keys.toList()
        // The room's owner, or empty when no occupant has the "owner" role.
        val ownerJid = occupants.entries.firstOrNull { it.value == "owner" }?.key.orEmpty()
        _conversations.value = _conversations.value.map { conv ->
            if (conv.contactJid.equals(room, ignoreCase = true)) {
                // Prefer the occupant list's "owner" role; fall back to the owner we already
                // know rather than blanking it out.
                conv.copy(
                    groupMembers = jids,
                    groupOwner = ownerJid.ifBlank { conv.groupOwner },
                )
            } else conv
        }
        persistConversations()
    }

    /** Resolve a room nick to its real JID, or fall back to nick@mucDomain. */
    private fun senderForNick(room: String, nick: String): String {
        roomNickJid[room]?.get(nick)?.takeIf { it.isNotBlank() }?.let { return it }
        val domain = xmppClient?.mucDomain ?: return nick
        return "$nick@$domain"
    }

    /** A message arrived in a group room (echo of our own groupchat sends, or inbound). */
    internal suspend fun onRoomMessage(gm: XmppMuc.GroupMessage) {
        val client = xmppClient ?: return
        val conv = groupByRoom(gm.room) ?: return
        val mine = gm.nick.equals(client.ownNick, ignoreCase = true)
        val messages = getOrCreateChatMessages(conv.id)
        if (mine) {
            // Group echo: mark the optimistic message delivered.
            val existing = messages.value.find { it.id == gm.id }
                ?: messages.value.asReversed()
                    .firstOrNull { !it.isIncoming && it.body.trim() == gm.body.trim() &&
                        it.status != MessageDeliveryStatus.READ &&
                        kotlin.math.abs(it.timestamp - currentTime()) < 120_000 }
            if (existing != null) {
                // Only SENDING or SENT move up to DELIVERED. A DELIVERED or FAILED message is left
                // as it is.
                if (existing.status == MessageDeliveryStatus.SENDING ||
                    existing.status == MessageDeliveryStatus.SENT) {
                    updateMessageStatus(conv.id, existing.id, MessageDeliveryStatus.DELIVERED)
                }
            } else if (!gm.undecryptable && messages.value.none { it.id == gm.id }) {
                val ts = gm.timestamp ?: currentTime()
                messages.value = (messages.value + ChatMessage(
                    id = gm.id.ifBlank { "grp_${ts}_${(100..999).random()}" },
                    conversationId = conv.id, senderJid = myBareJid(), body = gm.body,
                    timestamp = ts, isIncoming = false, status = MessageDeliveryStatus.DELIVERED,
                )).sortedBy { it.timestamp }
                persistMessages(conv.id)
            }
            return
        }
        // Messages from other senders that could not be decrypted are dropped without a trace.
        if (gm.undecryptable) return
        val sender = senderForNick(gm.room, gm.nick)
        val envelope = splitCaptionAndLink(gm.body)
            ?.takeIf { it.second.startsWith("aesgcm://") && isValidAesGcmLink(it.second) }
        val aesUri = envelope?.second ?: gm.body.trim()
            .takeIf { it.startsWith("aesgcm://") && isValidAesGcmLink(it) && !it.contains(' ') && !it.contains('\n') }
        if (aesUri != null) {
            val omemo = client.omemo
            // A failed download, decryption or cache save leaves localPath null, and the message
            // is stored as text instead.
            val blob = client.downloadFile(aesGcmDownloadUrl(aesUri))
            val plain = blob?.let { omemo?.decryptFile(it, aesUri) }
            val sniff = plain?.let { sniffMediaType(it) }
            // The name is the last path segment without query or fragment. A name without a dot
            // gets the sniffed extension, or "bin": "…/abc?x#k" becomes "abc.bin" when sniffing
            // fails.
            val nameFromUrl = aesUri.substringBefore('#').substringBefore('?').substringAfterLast('/')
                .ifBlank { "file_${currentTime()}" }
            val fname = if (nameFromUrl.contains('.')) nameFromUrl
            else "$nameFromUrl.${sniff?.second ?: "bin"}"
            val localPath = plain?.let { mediaPicker?.saveCacheFile(it, "omemo_${currentTime()}_$fname") }
            val caption = envelope?.first?.trim().orEmpty()
            receiveIncomingMessage(
                conversationId = conv.id, senderJid = sender,
                body = when {
                    localPath != null -> envelope?.first.orEmpty()
                    caption.isNotBlank() -> caption
                    else -> "🔒 Не удалось получить зашифрованный файл"
                },
                type = if (localPath != null) (sniff?.first ?: MessageType.FILE) else MessageType.TEXT,
                mediaUrl = localPath, replyId = gm.replyToId, isEncrypted = true,
                messageId = gm.id.ifBlank { null }, historyTimestamp = gm.timestamp,
            )
            return
        }
        // A body that is a single http(s) token with no spaces or newlines is treated as a media
        // link, and its body is stored empty.
        val httpMedia = gm.body.trim()
            .takeIf { (it.startsWith("http://") || it.startsWith("https://")) && !it.contains(' ') && !it.contains('\n') }
        val mediaType = when {
            httpMedia == null -> MessageType.TEXT
            // The type comes from the extension of the last path segment, ignoring case:
            // "…/photo.JPG?x=1" gives "jpg" and so IMAGE. An unknown or missing extension gives
            // FILE.
            httpMedia.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
                .lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "bmp") -> MessageType.IMAGE
            httpMedia.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
                .lowercase() in setOf("m4a", "mp3", "ogg", "oga", "opus", "wav", "aac") -> MessageType.AUDIO
            httpMedia.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
                .lowercase() in setOf("mp4", "mkv", "webm", "mov", "3gp") -> MessageType.VIDEO
            else -> MessageType.FILE
        }
        receiveIncomingMessage(
            conversationId = conv.id, senderJid = sender,
            body = if (httpMedia != null) "" else gm.body, type = mediaType,
            mediaUrl = httpMedia, replaceId = gm.replaceId, replyId = gm.replyToId,
            messageId = gm.id.ifBlank { null }, isEncrypted = gm.encrypted, historyTimestamp = gm.timestamp,
        )
        // Group-message notification: only for live messages on a chat that is not being viewed.
        if (gm.timestamp == null) {
            // A chat counts as viewed only when it is the active one and the app is in the
            // foreground.
            val isChatViewed = activeConversationId == conv.id && AppVisibility.isForeground.value
            val notifMessages = storage?.getBoolean(NotificationPrefs.KEY_MESSAGES_ENABLED, true) ?: true
            if (!isChatViewed && notifMessages && !conv.isMutedNow(currentTime())) {
                try {
                    val preview = if (mediaType == MessageType.TEXT) markdownPreview(gm.body) else "📎 Вложение"
                    getPlatformNotificationManager().showMessageNotification(
                        conv.id.hashCode() and 0x7fffffff,
                        conv.displayName, "${gm.nick}: $preview", conv.id,
                    )
                } catch (_: Exception) {}
            }
        }
    }

    /** A room member's presence: join/leave and removal of the group when it is gone for us. */
    internal fun onRoomPresence(p: XmppMuc.RoomPresence) {
        val client = xmppClient ?: return
        // Keep the nick→real-JID map fresh so `senderForNick` resolves room senders to the
        // occupant's bare JID. Recorded before the self checks below. A presence without a
        // `<jid/>` or marked unavailable leaves any prior entry as it is.
        p.occupant?.jid?.takeIf { !p.unavailable }?.let {
            roomNickJid.getOrPut(p.room) { mutableMapOf() }[p.nick] = it
        }
        val conv = groupByRoom(p.room) ?: return
        // A presence is ours when it carries our nick or status code 110.
        val self = p.nick.equals(client.ownNick, ignoreCase = true) || 110 in p.codes
        // The group is gone for us: destroyed, our own exit with a ban, kick or removal
        // code (301, 307, 321, 322), or a room error on an available presence. A plain
        // `<unavailable/>` for one *other* occupant leaving must NOT wipe ours.
        val gone = p.destroyed || (self && p.unavailable &&
            p.codes.any { it in setOf(301, 307, 321, 322) }) ||
            (p.error in setOf("registration-required", "forbidden", "item-not-found") && !p.unavailable)
        if (gone) {
            BridgeLog.i("BridgeMuc",
                "Group ${p.room} is gone for us (destroyed=${p.destroyed}, codes=${p.codes}, error=${p.error}); removing locally")
            // deleteConversation also records the room in the deleted set. onRoomInvite and
            // createRealGroup clear that mark again.
            deleteConversation(conv.id)
            return
        }
    }
    /**
     * An invite to a room we already have only rejoins it. Otherwise it creates a group
     * conversation marked unread, joins the room, refreshes its members and notifies unless the
     * group is muted.
     */
    internal suspend fun onRoomInvite(inv: XmppMuc.Invite) {
        val client = xmppClient ?: return
        if (groupByRoom(inv.room) != null) {
            client.joinRoom(inv.room)
            return
        }
        val title = client.fetchRoomTitle(inv.room)
            ?.takeIf { it.isNotBlank() }
            ?: inv.room.substringBefore('@')
        removeDeletedChatJid(inv.room)
        val ts = currentTime()
        val groupId = "group_" + ts
        val convo = ChatConversation(
            id = groupId,
            contactJid = inv.room,
            displayName = title,
            lastMessageBody = "Вас пригласили в группу",
            lastMessageTimestamp = ts,
            unreadCount = 1,
            isGroup = true,
            groupMembers = buildList {
                if (inv.from.isNotBlank()) add(inv.from)
                val self = myBareJid()
                if (self.isNotBlank()) add(self)
            }.distinct(),
        )
        _conversations.value = listOf(convo) + _conversations.value
        persistConversations()
        getOrCreateChatMessages(groupId).value = emptyList()
        persistMessages(groupId)
        client.joinRoom(inv.room)
        refreshGroupMembers(inv.room)
        // The only check here is muting; the notification preference and app visibility are not
        // consulted.
        if (!convo.isMutedNow(ts)) {
            try {
                platformNotificationManager.showMessageNotification(
                    // Non-negative notification id derived from the conversation id
                    id = groupId.hashCode() and 0x7fffffff,
                    title = title,
                    body = "Вас пригласили в группу" + inv.from.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty(),
                    conversationId = groupId,
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns null when there is no client or the room cannot be created. Otherwise the
     * conversation is stored before any invites are sent.
     */
    suspend fun createRealGroup(title: String, members: List<String>): ChatConversation? {
        val client = xmppClient ?: return null
        val displayName = title.trim().ifEmpty { "Группа" }
        val roomJid = client.createRoom(displayName) ?: return null
        val selfJid = myBareJid()
        val ts = currentTime()
        removeDeletedChatJid(roomJid)
        // Invitees are trimmed and lowercased, entries without "@" and our own JID are dropped,
        // and duplicates are removed.
        val normalizedInvites = members
            .map { it.trim().lowercase() }
            .filter { it.contains("@") && it != selfJid }
            .distinct()
        val conversation = ChatConversation(
            id = "group_${ts}",
            contactJid = roomJid,
            displayName = displayName,
            lastMessageBody = "Группа создана",
            lastMessageTimestamp = ts,
            isGroup = true,
            groupMembers = (listOf(selfJid) + normalizedInvites).distinct(),
            groupOwner = selfJid,
        )
        _conversations.value = listOf(conversation) + _conversations.value
        persistConversations()
        getOrCreateChatMessages(conversation.id).value = emptyList()
        persistMessages(conversation.id)
        for (m in normalizedInvites) {
            val reason = "Приглашение в группу «$displayName»"
            // Invites run one after another. A failure is only logged, and the invitee stays
            // listed until the refresh below.
            val done = client.addRoomMember(roomJid, m, reason)
            if (!done) {
                BridgeLog.w("BridgeMuc", "Could not add $m to $roomJid")
            }
        }
        // Replaces the locally listed members with the server's view and may update the owner.
        refreshGroupMembers(roomJid)
        return conversation
    }

    /**
     * The local list changes only after the server accepts the member. A JID without "@" returns
     * false without any network call.
     */
    suspend fun addMemberToGroup(conversationId: String, jid: String): Boolean {
        val client = xmppClient ?: return false
        val convo = _conversations.value.find { it.id == conversationId } ?: return false
        val member = jid.trim().lowercase()
        if (!member.contains("@")) return false
        val done = client.addRoomMember(
            convo.contactJid,
            member,
            "Приглашение в группу «${convo.displayName}»",
        )
        if (!done) return false
        _conversations.value = _conversations.value.map {
            if (it.id == conversationId && member !in it.groupMembers) {
                it.copy(groupMembers = it.groupMembers + member)
            } else {
                it
            }
        }
        persistConversations()
        return true
    }

    /**
     * No "@" check here. The local list changes only after the server confirms the removal.
     */
    suspend fun removeMemberFromGroup(conversationId: String, jid: String): Boolean {
        val client = xmppClient ?: return false
        val convo = _conversations.value.find { it.id == conversationId } ?: return false
        val member = jid.trim().lowercase()
        val done = client.removeRoomMember(convo.contactJid, member)
        if (!done) return false
        _conversations.value = _conversations.value.map { conv ->
            if (conv.id == conversationId) {
                conv.copy(groupMembers = conv.groupMembers.filter { it != member })
            } else {
                conv
            }
        }
        persistConversations()
        return true
    }

    suspend fun leaveGroup(conversationId: String) {
        val client = xmppClient
        val conv = _conversations.value.find { it.id == conversationId } ?: return
        // A conversation that is not a real room, or a missing client, is only removed locally.
        if (client == null || !isRealGroup(conv)) {
            deleteConversation(conversationId)
            return
        }
        // Снимаем affiliation (best effort), выходим из комнаты, затем удаляем локально
        try { client.setRoomAffiliation(conv.contactJid, myBareJid(), "none") } catch (e: Exception) {}
        client.leaveRoom(conv.contactJid)
        deleteConversation(conversationId)
    }

    suspend fun deleteGroupForEveryone(conversationId: String): Boolean {
        val client = xmppClient ?: return false
        val conv = _conversations.value.find { it.id == conversationId } ?: return false
        val ok = client.destroyRoom(conv.contactJid, "Группа удалена владельцем")
        // The local conversation is kept when the server refuses to destroy the room.
        if (!ok) return false
        deleteConversation(conversationId)
        return true
    }

    /**
     * A local-only group with an id of the form "group_<ms>". The current account is added to the
     * members and blank entries are dropped.
     */
    fun createGroupConversation(name: String, groupJid: String, initialMembers: List<String> = emptyList()): ChatConversation {
        val now = currentTime()
        val id = "group_$now"
        val members = (initialMembers + currentUserJid).distinct().filter { it.isNotBlank() }
        val conv = ChatConversation(
            id = id,
            contactJid = groupJid,
            displayName = name.ifEmpty { "Группа" },
            lastMessageBody = "Группа создана",
            lastMessageTimestamp = now,
            unreadCount = 0,
            isGroup = true,
            groupMembers = members
        )
        _conversations.value = listOf(conv) + _conversations.value
        persistConversations()
        // Пустая инициализация сообщений
        getOrCreateChatMessages(id).value = emptyList()
        persistMessages(id)
        return conv
    }

    /**
     * Local-only membership change. A blank JID or an existing member changes nothing.
     */
    fun addGroupMember(conversationId: String, memberJid: String) {
        val member = memberJid.trim().lowercase()
        if (member.isBlank()) return
        val current = _conversations.value
        val conv = current.find { it.id == conversationId } ?: return
        if (member !in conv.groupMembers) {
            val updated = conv.copy(groupMembers = conv.groupMembers + member)
            _conversations.value = current.map { if (it.id == conversationId) updated else it }
            persistConversations()
        }
    }

    fun renameConversation(conversationId: String, newName: String) {
        val trimmed = newName.trim()
        if (trimmed.isEmpty()) return
        _conversations.value = _conversations.value.map { c ->
            if (c.id == conversationId) c.copy(displayName = trimmed) else c
        }
        persistConversations()
    }

    /**
     * Records the contact JID in the deleted set so roster sync does not recreate the chat, then
     * removes the conversation, its cache and its stored messages.
     */
    fun deleteConversation(conversationId: String) {
        val conv = _conversations.value.find { it.id == conversationId }
        if (conv != null) {
            addDeletedChatJid(conv.contactJid.trim().lowercase())
        }
        _conversations.value = _conversations.value.filter { it.id != conversationId }
        // Removing the cache entry makes any pending debounced write for this id find nothing and
        // skip, so the empty value written below stays.
        _messagesByChat.remove(conversationId)
        persistConversations()
        // Messages are cleared by writing an empty string, which loadMessagesForChat reads as an
        // empty list.
        storage?.putString(getStorageKey("$KEY_MESSAGES_PREFIX$conversationId"), "")
    }

    private fun updateConversationLastMessage(
        conversationId: String,
        lastMsg: String,
        timestamp: Long,
        incrementUnread: Boolean = false,
    ) {
        val current = _conversations.value
        // An unknown conversation id changes nothing, so messages stored for a missing
        // conversation do not bring it back.
        val conv = current.find { it.id == conversationId } ?: return
        val updated = conv.copy(
            lastMessageBody = lastMsg,
            lastMessageTimestamp = timestamp,
            unreadCount = if (incrementUnread) conv.unreadCount + 1 else conv.unreadCount
        )
        // Перемещаем обновленный чат в начало списка
        _conversations.value = listOf(updated) + current.filter { it.id != conversationId }
        persistConversations()
    }

    /**
     * Works only on loaded chats and does not persist. The status update that follows in
     * deliverPending writes the change.
     */
    internal fun markEncrypted(conversationId: String, msgId: String) {
        val flow = _messagesByChat[conversationId] ?: return
        flow.value = flow.value.map { m ->
            if (m.id == msgId) m.copy(isEncrypted = true) else m
        }
    }

    /**
     * Works only on loaded chats. A status other than FAILED clears failReason, so a retried
     * message loses its earlier reason.
     */
    internal fun updateMessageStatus(
        conversationId: String,
        msgId: String,
        newStatus: MessageDeliveryStatus,
        failReason: String? = null,
    ) {
        val flow = _messagesByChat[conversationId] ?: return
        flow.value = flow.value.map { m ->
            if (m.id == msgId) {
                // Причина ошибки сохраняется только для неудачной доставки
                m.copy(
                    status = newStatus,
                    failReason = if (newStatus == MessageDeliveryStatus.FAILED) failReason else null
                )
            } else m
        }
        persistMessages(conversationId)
    }

    /**
     * Local only, with no retraction sent. The chat-list preview is rebuilt from the last message
     * that remains.
     */
    fun deleteMessage(conversationId: String, messageId: String) {
        val flow = getOrCreateChatMessages(conversationId)
        val remaining = flow.value.filter { it.id != messageId }
        flow.value = remaining
        persistMessages(conversationId)
        // Превью последнего оставшегося сообщения для списка чатов
        val last = remaining.lastOrNull()
        val preview = if (last == null) "" else when (last.type) {
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.VIDEO -> "📹 Видеозапись"
            MessageType.FILE -> "📄 Документ"
            MessageType.TEXT -> last.body
            else -> last.body
        }
        // An emptied chat shows an empty preview stamped with the current time, which also moves
        // it to the top.
        updateConversationLastMessage(conversationId, preview, last?.timestamp ?: currentTime())
    }

    /**
     * Blank text or an unknown id is ignored. The preview changes only when the edited message is
     * the last one in the list.
     */
    fun editMessage(conversationId: String, messageId: String, newText: String) {
        val trimmed = newText.trim()
        if (trimmed.isEmpty()) return
        val msgs = getOrCreateChatMessages(conversationId)
        val target = msgs.value.firstOrNull { it.id == messageId } ?: return
        msgs.value = msgs.value.map {
            if (it.id == messageId) it.copy(body = trimmed, isEdited = true) else it
        }
        persistMessages(conversationId)
        if (msgs.value.lastOrNull()?.id == messageId) {
            updateConversationLastMessage(conversationId, trimmed, target.timestamp)
        }
        val recipientJid = _conversations.value.firstOrNull { it.id == conversationId }?.contactJid
        val client = xmppClient
        if (client != null && recipientJid != null && recipientJid.contains("@") && !recipientJid.endsWith("@bridge")) {
            scope.launch {
                // The correction goes out under its own id, with replaceId naming the original
                // message.
                val editId = "edit_${currentTime()}_${(100..999).random()}"
                // Correction sent under a new id, referencing the original message
                client.sendMessage(
                    toJid = recipientJid,
                    body = trimmed,
                    id = editId,
                    replaceId = messageId
                )
            }
        }
    }

    /**
     * Forward a message from one chat to another. Local media attachments are re-sent
     * through the media picker when one is available; everything else is forwarded as text.
     */
    fun forwardMessage(targetConversationId: String, sourceMessage: ChatMessage, senderJid: String? = null) {
        val mediaUrl = sourceMessage.mediaUrl?.takeIf {
            it.isNotBlank() && !it.startsWith("http://") && !it.startsWith("https://") && !it.startsWith("aesgcm://")
        }

        val picker = mediaPicker
        // Needs a picker and a media type. forwardMediaMessage runs in a coroutine and receives
        // this repository.
        if (mediaUrl != null && picker != null && sourceMessage.type in MEDIA_TYPES) {
            scope.launch {
                try {
                    forwardMediaMessage(picker, mediaUrl, this@ChatRepository, targetConversationId, sourceMessage, senderJid.orEmpty())
                } catch (_: Exception) {
                    // Any exception during the media forward falls back to a text forward.
                    forwardAsText(targetConversationId, sourceMessage, senderJid)
                }
            }
            return
        }

        forwardAsText(targetConversationId, sourceMessage, senderJid)
    }

    /**
     * Stores the copy as SENT at once, outside the outbox, so it is never retried. Real contacts
     * then get it in a background send under the same id.
     */
    internal fun forwardAsText(targetConversationId: String, sourceMessage: ChatMessage, senderJid: String?) {
        val now = currentTime()
        val forwarded = ChatMessage(
            id = "fwd_${now}_${(100..999).random()}",
            conversationId = targetConversationId,
            senderJid = senderJid?.takeIf { it.isNotBlank() }
                ?: storage?.getString("cfg_user_jid", "")?.trim()?.takeIf { it.isNotBlank() }
                ?: "me@bridge",
            body = sourceMessage.body,
            timestamp = now,
            isIncoming = false,
            status = MessageDeliveryStatus.SENT,
            type = sourceMessage.type,
            mediaUrl = sourceMessage.mediaUrl,
            mediaSize = sourceMessage.mediaSize,
            isEncrypted = sourceMessage.isEncrypted,
            isEdited = false,
            isForwarded = true
        )
        val msgs = getOrCreateChatMessages(targetConversationId)
        msgs.value = msgs.value + forwarded
        persistMessages(targetConversationId)
        val preview = when (forwarded.type) {
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.VIDEO -> "📹 Видеозапись"
            MessageType.FILE -> "📄 Документ"
            else -> forwarded.body
        }
        updateConversationLastMessage(targetConversationId, preview, now)

        val contactJid = _conversations.value.firstOrNull { it.id == targetConversationId }?.contactJid
        val client = xmppClient
        if (client != null && contactJid != null && contactJid.contains("@") && !contactJid.endsWith("@bridge")) {
            scope.launch {
                client.sendMessage(
                    toJid = contactJid,
                    body = forwarded.body,
                    id = forwarded.id,
                    replaceId = null
                )
            }
        }
    }

    fun exportBackupArchive(): String {
        val convos = _conversations.value
        val messagesMap = linkedMapOf<String, List<ChatMessage>>()
        convos.forEach { convo ->
            val msgs = getOrCreateChatMessages(convo.id).value
            messagesMap[convo.id] = msgs
        }
        val archive = ChatBackupArchive(
            version = 1,
            exportedAt = currentTime(),
            accountJid = currentUserJid,
            conversations = convos,
            messagesByConversation = messagesMap,
            savedContacts = _savedContacts.value
        )
        return json.encodeToString(ChatBackupArchive.serializer(), archive)
    }

    /**
     * Merges an archive into the current data and returns how many conversations the archive
     * lists. It returns 0 when the archive has neither conversations nor contacts, and -1 when any
     * step throws.
     */
    fun importBackupArchive(archiveJson: String): Int {
        return try {
            val archive = json.decodeFromString(
                ChatBackupArchive.serializer(),
                archiveJson
            )
            if (archive.conversations.isEmpty() && archive.savedContacts.isEmpty()) return 0

            if (archive.savedContacts.isNotEmpty()) {
                val currentContacts = _savedContacts.value.toMutableList()
                archive.savedContacts.forEach { imported ->
                    val idx = currentContacts.indexOfFirst { it.jid.equals(imported.jid, ignoreCase = true) }
                    if (idx >= 0) {
                        val existing = currentContacts[idx]
                        currentContacts[idx] = existing.copy(
                            displayName = imported.displayName.ifBlank { existing.displayName }
                        )
                    } else {
                        currentContacts += imported
                    }
                }
                _savedContacts.value = currentContacts
                persistContacts()
            }

            val currentConvos = _conversations.value.toMutableList()
            archive.conversations.forEach { convo ->
                val idx = currentConvos.indexOfFirst {
                    // Conversations match on contact JIDs without resource, ignoring case.
                    it.contactJid.substringBefore("/").equals(convo.contactJid.substringBefore("/"), ignoreCase = true)
                }
                if (idx >= 0) {
                    val existing = currentConvos[idx]
                    currentConvos[idx] = existing.copy(
                        displayName = convo.displayName.ifBlank { existing.displayName },
                        lastMessageBody = convo.lastMessageBody.ifBlank { existing.lastMessageBody },
                        lastMessageTimestamp = maxOf(existing.lastMessageTimestamp, convo.lastMessageTimestamp)
                    )
                } else {
                    currentConvos += convo
                }
            }
            _conversations.value = currentConvos
            persistConversations()

            // Messages are merged by id, with the archive's copy winning, and sorted by timestamp.
            // Stored ids [a, b] plus archived [b, c] give a, the archived b, and c, in time order.
            archive.messagesByConversation.forEach { (conversationId, msgs) ->
                if (msgs.isEmpty()) return@forEach
                val target = getOrCreateChatMessages(conversationId)
                val current = target.value
                val seen = current.associateBy { it.id }.toMutableMap()
                msgs.forEach { msg -> seen[msg.id] = msg }
                target.value = seen.values.sortedBy { it.timestamp }
                persistMessages(conversationId)
            }
            archive.conversations.size
        } catch (e: Exception) {
            BridgeLog.e("BridgeBackup", "Failed to restore backup archive: ${e.message}")
            -1
        }
    }

    companion object {
        /**
         * These strings are the stored keys, and getStorageKey adds the account suffix. Changing
         * one would leave data saved under the old key unread.
         */
        private const val KEY_CHATS = "db_conversations_v1"
        private const val KEY_CONTACTS = "db_saved_contacts_v1"
        private const val KEY_DELETED_CHATS = "db_deleted_chats_v1"
        private const val KEY_MESSAGES_PREFIX = "db_messages_v1_"
        /**
         * applyContactReactions keeps this reaction off the visible map but still treats it as a
         * read signal.
         */
        private const val SEEN_REACTION = "\uD83D\uDC40"

        /**
         * The message types that forwardMessage re-sends as files.
         */
        private val MEDIA_TYPES = setOf(MessageType.IMAGE, MessageType.AUDIO, MessageType.VIDEO, MessageType.FILE)

        // The repository currently receiving client events.
        @Volatile
        var attached: ChatRepository? = null
            private set

        @Volatile
        private var sharedActiveConversationId: String? = null
    }
}
