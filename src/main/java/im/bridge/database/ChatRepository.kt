package im.bridge.database

import im.bridge.currentTimeMillis
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppContact
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.getPlatformNotificationManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ChatRepository(
    private val storage: PlatformSettingsStorage? = null,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
    private var currentUserJid: String = ""
) {
    private var draftsLoaded = false

    private var listenersJob: Job? = null

    private var mediaPicker: PlatformMediaPicker? = null
    private var xmppClient: XmppClient? = null

    /**
     * Unknown keys are ignored so stored records with extra fields still decode. Defaults are
     * always written.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    private val _conversations = MutableStateFlow<List<ChatConversation>>(emptyList())
    val conversations: StateFlow<List<ChatConversation>> = _conversations.asStateFlow()

    private val _savedContacts = MutableStateFlow<List<SavedContact>>(emptyList())
    val savedContacts: StateFlow<List<SavedContact>> = _savedContacts.asStateFlow()

    private val _messagesByChat = mutableMapOf<String, MutableStateFlow<List<ChatMessage>>>()

    /**
     * This runs before the properties declared below it are initialized, so anything it reaches
     * must only use members declared above.
     */
    init {
        loadConversations()
    }

    // Single-threaded dispatcher so persistence writes never interleave.
    private val persistDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    private val persistScheduled = mutableSetOf<String>()

    private val _chatTopics = mutableMapOf<String, MutableList<ChatTopic>>()
    private val _deletedTopicIds = mutableMapOf<String, Set<String>>()

    private val outboxMutex = Mutex()
    private val sendAttempts = mutableMapOf<String, Int>()
    private val _drafts = MutableStateFlow<Map<String, String>>(emptyMap())
    private val roomNickJid = mutableMapOf<String, Map<String, String>>()

    // The active conversation is shared by every repository instance.
    private var activeConversationId: String?
        get() = sharedActiveConversationId
        set(value) {
            sharedActiveConversationId = value
        }

    private fun detachListeners() {
        listenersJob?.cancel()
        listenersJob = null
    }

    /**
     * This swaps the client used for sending without registering any listeners.
     */
    fun useClientForSending(client: XmppClient) {
        xmppClient = client
    }

    fun setActiveConversation(conversationId: String?) {
        activeConversationId = conversationId
        if (conversationId != null) {
            markAsRead(conversationId)
            // Failures are swallowed so the conversation stays active and marked read. Clearing
            // the sign bit keeps the notification id non-negative.
            try {
                // Notification ids are derived from the conversation id's hash.
                getPlatformNotificationManager().cancelNotification(conversationId.hashCode() and 0x7fffffff)
            } catch (_: Exception) { }
        }
    }

    fun attachPlatformMediaPicker(picker: PlatformMediaPicker?) {
        mediaPicker = picker
    }

    fun attachXmppClient(client: XmppClient, picker: PlatformMediaPicker? = null) {
        xmppClient = client
        if (picker != null) {
            mediaPicker = picker
        }
        // Only one repository listens to client events at a time.
        attached?.takeIf { it !== this }?.detachListeners()
        // This also cancels this instance's earlier collectors, so attaching again never collects
        // each flow twice.
        detachListeners()
        attached = this
        // The listener job is a child of the scope's job, so cancelling the scope stops the
        // collectors too. Being a supervisor, one failing collector does not cancel the others.
        val job = SupervisorJob(scope.coroutineContext[Job])
        listenersJob = job
        val listenerScope = CoroutineScope(scope.coroutineContext + job)
        listenerScope.launch { client.roster.collect { syncRoster(it) } }
        listenerScope.launch { client.incomingMessages.collect { onIncomingMessage(it) } }
        // An unknown room yields an empty member list rather than null.
        client.roomMembersProvider = { room -> groupByRoom(room)?.groupMembers ?: emptyList() }
        listenerScope.launch { client.chatStates.collect { onChatState(it) } }
        listenerScope.launch { client.receipts.collect { onReceipt(it) } }
        listenerScope.launch { client.reactions.collect { onReaction(it) } }
        listenerScope.launch { client.corrections.collect { onCorrection(it) } }
        listenerScope.launch { client.groupMessages.collect { onGroupMessage(it) } }
        listenerScope.launch { client.groupInvites.collect { onGroupInvite(it) } }
        listenerScope.launch { client.roomOccupants.collect { onRoomOccupants(it) } }
        listenerScope.launch { client.connectionState.collect { onConnectionState(it) } }
        listenerScope.launch { client.archivedMessages.collect { onArchivedMessage(it) } }
    }

    /**
     * Upserts a saved contact for every roster entry and ensures a conversation exists,
     * unless the user has deleted the chat with that contact.
     */
    private fun syncRoster(contacts: List<XmppContact>) {
        // An empty roster leaves saved contacts untouched and writes nothing.
        if (contacts.isEmpty()) return
        val updated = _savedContacts.value.toMutableList()
        // This is read once per sync; the stored set holds trimmed, lowercased jids.
        val deletedChatJids = getDeletedChatJids()
        for (xc in contacts) {
            val jid = xc.jid.trim().lowercase()
            if (jid.isBlank()) continue
            // Matching ignores case so an entry is updated instead of duplicated.
            val index = updated.indexOfFirst { it.jid.equals(jid, ignoreCase = true) }
            // When the name is blank, "bob@host" becomes "Bob".
            val displayName = xc.displayName.ifBlank {
                jid.substringBefore("@").replaceFirstChar { c -> c.uppercase() }
            }
            if (index >= 0) {
                // An update keeps the original addedAt.
                updated[index] = updated[index].copy(displayName = displayName)
            } else {
                updated.add(SavedContact(jid = jid, displayName = displayName, addedAt = currentTime()))
            }
            if (jid !in deletedChatJids) {
                getOrCreateConversation(xc.jid, xc.displayName)
            }
            // A subscription is requested on every sync, for existing contacts too.
            xmppClient?.let { client ->
                scope.launch { client.requestSubscription(jid) }
            }
        }
        _savedContacts.value = updated
        persistContacts()
    }

    private fun currentTime(): Long = currentTimeMillis()

    // Storage keys are scoped per signed-in account.
    private fun getStorageKey(baseKey: String): String {
        val user = currentUserJid.trim().lowercase()
        // For user "a@b", "db_saved_contacts_v1" becomes "db_saved_contacts_v1_a@b". A blank user
        // uses the bare key.
        return if (!user.isBlank()) "${baseKey}_$user" else baseKey
    }

    fun switchUser(newUserJid: String) {
        val normalized = newUserJid.trim().lowercase()
        if (normalized == currentUserJid) return
        currentUserJid = normalized
        // This drops the previous account's cached message flows before reloading.
        _messagesByChat.clear()
        loadConversations()
        loadContacts()
        // Drafts are reloaded only once they have been loaded at least once.
        if (draftsLoaded) {
            reloadDrafts()
        }
    }

    private fun getDeletedChatJids(): Set<String> {
        val raw = storage?.getString(getStorageKey(KEY_DELETED_CHATS), "")?.trim().orEmpty()
        if (raw.isEmpty()) return emptySet()
        // Corrupt stored JSON counts as no deleted chats.
        return try {
            json.decodeFromString<Set<String>>(raw)
        } catch (_: Exception) {
            emptySet()
        }
    }

    private fun addDeletedChatJid(jid: String) {
        val normalized = jid.trim().lowercase()
        if (normalized.isBlank()) return
        // Each call reads, modifies and rewrites the whole stored set.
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
        // Storage is written only when the jid was actually present.
        if (next.remove(normalized)) {
            try {
                storage?.putString(
                    getStorageKey(KEY_DELETED_CHATS),
                    json.encodeToString<Set<String>>(next)
                )
            } catch (_: Exception) { }
        }
    }

    private fun loadContacts() {
        val raw = storage?.getString(getStorageKey(KEY_CONTACTS), "")?.trim().orEmpty()
        if (raw.isNotEmpty()) {
            try {
                // A successful decode returns here; a parse failure falls through and clears the
                // contacts.
                _savedContacts.value = json.decodeFromString<List<SavedContact>>(raw)
                return
            } catch (_: Exception) { }
        }
        _savedContacts.value = emptyList()
    }

    private fun persistContacts() {
        try {
            // Write failures are ignored, so the in-memory list can differ from storage.
            val raw = json.encodeToString(_savedContacts.value)
            storage?.putString(getStorageKey(KEY_CONTACTS), raw)
        } catch (_: Exception) { }
    }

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

    companion object {
        private const val KEY_CHATS = "db_conversations_v1"
        private const val KEY_CONTACTS = "db_saved_contacts_v1"
        private const val KEY_DELETED_CHATS = "db_deleted_chats_v1"
        private const val KEY_MESSAGES_PREFIX = "db_messages_v1_"
        private const val SEEN_REACTION = "\uD83D\uDC40"

        private val MEDIA_TYPES = setOf(MessageType.IMAGE, MessageType.AUDIO, MessageType.VIDEO, MessageType.FILE)

        // The repository currently receiving client events.
        @Volatile
        var attached: ChatRepository? = null
            /**
             * Only attachXmppClient assigns this.
             */
            private set

        @Volatile
        private var sharedActiveConversationId: String? = null
    }
}
