package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppMuc
import im.bridge.platform.platformNotificationManager
import kotlinx.coroutines.flow.MutableStateFlow

class ChatRepository {

    private var xmppClient: XmppClient? = null

    private val _conversations = MutableStateFlow<List<ChatConversation>>(emptyList())

    /**
     * An invite for a room that already has a conversation only rejoins it, so a repeated invite
     * never creates a duplicate group.
     */
    internal suspend fun onRoomInvite(inv: XmppMuc.Invite) {
        val client = xmppClient ?: return
        if (groupByRoom(inv.room) != null) {
            client.joinRoom(inv.room)
            return
        }
        // A blank or missing room title falls back to the part of the room JID before '@', e.g.
        // "team@muc" gives "team".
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
            lastMessage = "Вас пригласили в группу",
            lastMessageTime = ts,
            unreadCount = 1,
            isGroup = true,
            groupMembers = buildList {
                if (inv.from.isNotBlank()) add(inv.from)
                val self = myBareJid()
                if (self.isNotBlank()) add(self)
            }.distinct(),
        )
        // The new conversation is put first in the list.
        _conversations.value = listOf(convo) + _conversations.value
        persistConversations()
        getOrCreateChatMessages(groupId).value = emptyList()
        persistMessages(groupId)
        client.joinRoom(inv.room)
        refreshGroupMembers(inv.room)
        if (!convo.isMutedNow(ts)) {
            // A failure to show the notification is ignored, so the invite is still fully handled.
            try {
                platformNotificationManager.showMessageNotification(
                    // Non-negative notification id derived from the conversation id
                    messageId = groupId.hashCode() and 0x7fffffff,
                    senderName = title,
                    body = "Вас пригласили в группу" + inv.from.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty(),
                    conversationId = groupId,
                )
            } catch (_: Exception) {
            }
        }
    }

    suspend fun createRealGroup(title: String, members: List<String>): ChatConversation? {
        val client = xmppClient ?: return null
        val displayName = title.trim().ifEmpty { "Группа" }
        val roomJid = client.createRoom(displayName) ?: return null
        val selfJid = myBareJid()
        val ts = currentTime()
        removeDeletedChatJid(roomJid)
        // Invitees are trimmed, lowercased and de-duplicated; entries without '@' and the user's
        // own JID are dropped.
        val normalizedInvites = members
            .map { it.trim().lowercase() }
            .filter { it.contains("@") && it != selfJid }
            .distinct()
        val conversation = ChatConversation(
            id = "group_${ts}",
            contactJid = roomJid,
            displayName = displayName,
            lastMessage = "Группа создана",
            lastMessageTime = ts,
            isGroup = true,
            groupMembers = (listOf(selfJid) + normalizedInvites).distinct(),
            groupOwnerJid = selfJid,
        )
        _conversations.value = listOf(conversation) + _conversations.value
        persistConversations()
        getOrCreateChatMessages(conversation.id).value = emptyList()
        persistMessages(conversation.id)
        // A failed add is only logged, and the group is still returned with that member listed in
        // groupMembers.
        for (m in normalizedInvites) {
            val reason = "Приглашение в группу «$displayName»"
            val done = client.addRoomMember(roomJid, m, reason)
            if (!done) {
                BridgeLog.w("BridgeMuc", "Could not add $m to $roomJid")
            }
        }
        refreshGroupMembers(roomJid)
        return conversation
    }

    suspend fun addMemberToGroup(conversationId: String, jid: String): Boolean {
        val client = xmppClient ?: return false
        val convo = _conversations.value.find { it.id == conversationId } ?: return false
        val member = jid.trim().lowercase()
        if (!member.contains("@")) return false
        // The local member list changes only after the server add succeeds; a member already
        // listed is not appended again.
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

    suspend fun removeMemberFromGroup(conversationId: String, jid: String): Boolean {
        val client = xmppClient ?: return false
        val convo = _conversations.value.find { it.id == conversationId } ?: return false
        val member = jid.trim().lowercase()
        // The member is removed locally only after the server confirms; no '@' check is applied
        // here.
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

}
