package im.bridge.network.xmpp

import im.bridge.currentTimeMillis
import im.bridge.database.QuickReply
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Regex-based XML codec that builds outgoing XMPP stanzas and parses incoming ones.
 */
object XmppXmlCodec {

    // XEP-0334 hint pair asking the server not to archive the stanza
    private const val NO_STORE = "<no-store xmlns='urn:xmpp:hints'/><no-permanent-store xmlns='urn:xmpp:hints'/>"

    const val SIGNAL_PREFIX = "bridge-signal/1\n"

    // Matches the opening tag of a `<response ... urn:xmpp:tmp:quick-response ...>` element,
    // regardless of attribute order.
    private val QUICK_RESPONSE = """<response\b[^>]*urn:xmpp:tmp:quick-response[^>]*>""".toRegex()

    // ── XML escaping and extraction helpers ──

    /**
     * Escapes any invalid or breaking characters in standard XML payload fields.
     * Optimized via safe `Char` compares and direct builder allocation with length preallocation.
     */
    fun escapeXml(text: String): String {
        // The extra 16 chars cover a few escapes. Each special grows by up to 5, so "a<b" (3)
        // becomes "a&lt;b" (6).
        val sb = StringBuilder(text.length + 16)
        for (c in text) {
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                else -> sb.append(c)
            }
        }
        // The output contains no raw & < > " or ', so it fits element text and attribute values in
        // either quote style.
        return sb.toString()
    }

    /**
     * Unescapes XML specials safely for display.
     */
    fun unescapeXml(text: String): String {
        // Without '&' no entity can be present, and the same instance is returned.
        if (!text.contains('&')) return text
        // Only the five predefined entities are decoded; numeric references pass through
        // unchanged. "&amp;" goes last, so "&amp;lt;" gives "&lt;" and is not decoded twice.
        return text.replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&amp;", "&")
    }

    /**
     * Robust regex extractor for tag attributes, avoiding dependency on variable DOM namespaces.
     */
    fun extractAttribute(xml: String, attribute: String): String? {
        // The attribute name goes into the pattern unescaped, so it must be a plain name. The
        // first match anywhere in the text wins, so callers narrow xml with substringAfter or a
        // single tag when the value must come from a given element. The value is returned raw, not
        // unescaped.
        val regex = """$attribute=['"]([^'"]*)['"]""".toRegex()
        val match = regex.find(xml)
        return match?.groupValues?.getOrNull(1)
    }

    /**
     * Safe inner content extractor across multiple lines.
     */
    fun extractTagContent(xml: String, tag: String): String? {
        // The lazy body stops at the first closing tag, so same-name nested elements are not
        // supported. An empty element yields "", not null. The content is trimmed and then
        // unescaped.
        val regex = """<$tag(?:\s+[^>]*)?>([\s\S]*?)</$tag>""".toRegex()
        val match = regex.find(xml)
        return match?.groupValues?.getOrNull(1)?.trim()?.let { unescapeXml(it) }
    }

    /**
     * Checks if tag name is existent in the incoming buffer.
     */
    fun hasTag(xml: String, tag: String): Boolean {
        // This is a prefix test: "<reply" also matches any longer tag name that starts the same
        // way. Most callers pair it with a namespace check.
        return xml.contains("<$tag")
    }

    // ── Parsing state machines for incoming packets ──

    /**
     * Parses raw `<message/>` Stanza strings into XmppIncomingMessage objects.
     */
    fun parseIncomingMessage(xml: String): XmppIncomingMessage? {
        if (!hasTag(xml, "message")) return null

        // A missing body becomes "", so an attachment-only stanza still reaches the empty check
        // below.
        val bodyRaw = extractTagContent(xml, "body") ?: ""
        var body = bodyRaw
        var from = extractAttribute(xml, "from") ?: ""
        // The clock fallback gives two id-less messages received in the same millisecond the same
        // id.
        val id = extractAttribute(xml, "id") ?: "msg_${currentTimeMillis()}"

        // Check if the user requested a receipt on this message
        val hasReceiptRequest = xml.contains("<request") && xml.contains("urn:xmpp:receipts")

        val hasMarkup = xml.contains("urn:xmpp:markup:0")
        val parsedForm = XmppForms.parseDataForm(xml)
        // The markup conversion reads bodyRaw and replaces body. It runs before the form strip so
        // the fallback is removed from the converted text.
        if (hasMarkup) body = XmppForms.markupToMarkdown(bodyRaw, xml)
        // Strip the form's fallback text from the body; use the form title if nothing is left.
        if (parsedForm != null) {
            // Form options replace any quick-response buttons in the returned message.
            body = XmppForms.stripFormFallback(body, parsedForm.options)
            if (body.isBlank()) body = parsedForm.form.title
        }

        // Extract clean bare JID (removing resource suffix)
        if (from.contains("/")) {
            // "user@host/res" becomes "user@host".
            from = from.substringBefore("/")
        }

        // Out-of-band link: the <url> tag, or a body that is just a link
        var oobUrl = extractTagContent(xml, "url")
        // An explicit <url> always wins. The body is considered only when no <url> exists, and
        // then the whole trimmed body becomes the link if it merely starts with a scheme.
        if (oobUrl == null) {
            val trimmed = body.trim()
            if (trimmed.startsWith("http://") || trimmed.startsWith("https://") || trimmed.startsWith("aesgcm://")) {
                oobUrl = trimmed
            }
        }

        // Parse Base64 inline attachments
        val attachmentBase64: String? = extractTagContent(xml, "attachment")
        var attachmentMimeType: String? = null
        var attachmentName: String? = null

        if (attachmentBase64 != null) {
            // Type and name are searched from the first <attachment tag in the whole stanza.
            val attTypeMatcher = """<attachment\s+[^>]*type=['"]([^'"]*)['"]""".toRegex().find(xml)
            // These defaults match the ones in buildMessageStanza, so an attachment sent without
            // type or name reads back as "audio/mp4" and "voice.m4a".
            attachmentMimeType = attTypeMatcher?.groupValues?.getOrNull(1) ?: "audio/mp4"
            val attNameMatcher = """<attachment\s+[^>]*name=['"]([^'"]*)['"]""".toRegex().find(xml)
            attachmentName = attNameMatcher?.groupValues?.getOrNull(1) ?: "voice.m4a"
        }

        // Drop messages that carry neither text nor an inline attachment.
        if (body.isEmpty() && attachmentBase64 == null) return null

        // Correction (<replace/>) and reply (<reply/>).
        val replaceId = """<replace\s+[^>]*id=['"]([^'"]*)['"]""".toRegex().find(xml)?.groupValues?.getOrNull(1)
        val replyToId = parseReplyToId(xml)
        // XEP-0428: prefer the sender-declared quoted span; fall back to the legacy
        // "> quote" body prefix used by unpatched clients.
        val quotedBody = if (replyToId != null) parseQuotedBody(xml, body) else null

        val parsedThreadId = parseThreadId(xml)
        // Quick-response buttons, at most 20.
        val quickReplies = QUICK_RESPONSE.findAll(xml).mapNotNull { match ->
            val tag = match.value
            // Entries with no non-blank value are dropped before the cap of 20 applies, because
            // take runs on the filtered sequence. A blank label falls back to the value.
            val value = extractAttribute(tag, "value")?.let(::unescapeXml)
                ?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val label = extractAttribute(tag, "label")?.let(::unescapeXml)
                ?.takeIf { it.isNotBlank() } ?: value
            // Style is compared in lower case. Anything other than primary or danger becomes
            // "default".
            val styleRaw = extractAttribute(tag, "style")?.lowercase()
            val style = styleRaw?.takeIf { it == "primary" || it == "danger" } ?: "default"
            QuickReply(label = label, value = value, style = style)
        }.take(20).toList()

        // UI display body fallback for voice/photo attachments when the body is blank
        val displayBody = body.ifBlank {
            // A whitespace-only body passes the isEmpty check above. With no audio attachment it
            // then shows the photo placeholder.
            if (attachmentMimeType?.startsWith("audio") == true) "🎵 Голосовое сообщение" else "📷 Фотография"
        }

        // The timestamp is the local receive time taken here, not any time carried by the stanza.
        return XmppIncomingMessage(
            id = id,
            fromJid = from,
            body = displayBody,
            receiptRequested = hasReceiptRequest,
            timestamp = currentTimeMillis(),
            oobUrl = oobUrl,
            attachmentBase64 = attachmentBase64,
            attachmentType = attachmentMimeType,
            attachmentName = attachmentName,
            replaceId = replaceId,
            replyToId = replyToId,
            quotedBody = quotedBody,
            quickReplies = parsedForm?.options ?: quickReplies,
            form = parsedForm?.form,
            hadMarkup = hasMarkup,
            threadId = parsedThreadId
        )
    }

    /**
     * Parses `<received/>` receipts stanza frames from server.
     */
    fun parseDeliveryReceipt(xml: String): XmppDeliveryReceipt? {
        // Both the received tag and the receipts namespace are required.
        if (!hasTag(xml, "received") || !xml.contains("urn:xmpp:receipts")) return null

        val from = extractAttribute(xml, "from") ?: ""
        val messageIdFromAttr = extractAttribute(xml, "id")
        val matcher = """<received\s+[^>]*id=['"]([^'"]*)['"]""".toRegex().find(xml)
        // A receipt with no id at all is dropped.
        val receivedId = matcher?.groupValues?.getOrNull(1) ?: messageIdFromAttr ?: return null

        val cleanFrom = if (from.contains("/")) from.substringBefore("/") else from
        return XmppDeliveryReceipt(cleanFrom, receivedId)
    }

    /**
     * Parses multiple <item/> roster entries directly inside a query stanza response.
     * Common mechanism used to load contact lists from server's roster repository.
     */
    fun parseRosterItems(xml: String): List<XmppContact> {
        val contacts = mutableListOf<XmppContact>()
        // Group 1 holds the attribute text for both the self-closing and the open/close item
        // forms. Child elements such as <group> are ignored.
        val itemRegex = """<item\s+([^>]+?)(?:/>|>([\s\S]*?)</item>)""".toRegex()
        
        itemRegex.findAll(xml).forEach { match ->
            val itemAttrs = match.groupValues[1]
            // Items without a jid are skipped rather than failing the whole roster.
            val jid = extractAttribute(itemAttrs, "jid") ?: return@forEach
            val nameFromAttr = extractAttribute(itemAttrs, "name")
            // A missing subscription is treated as "both".
            val subscription = extractAttribute(itemAttrs, "subscription") ?: "both"
            
            val name = if (!nameFromAttr.isNullOrBlank()) {
                nameFromAttr
            } else {
                val account = jid.substringBefore("@")
                // Example: "alice@host" gives "Alice". A jid without "@" uses the whole string, so
                // "host.tld" gives "Host.tld". An empty local part stays empty.
                if (account.isNotEmpty()) account.substring(0, 1).uppercase() + account.substring(1) else account
            }
            contacts.add(XmppContact(jid, name, subscription))
        }
        return contacts
    }

    // ── Generation protocols for outgoing packets ──

    /**
     * Constructs basic Chat State (<composing/>, <paused/>) frames.
     */
    fun buildChatStateStanza(toJid: String, state: String, threadId: String? = null): String {
        // Any state other than "composing" is sent as paused.
        val stateTag = if (state == "composing") "composing" else "paused"
        val threadTag = if (!threadId.isNullOrBlank()) "<thread>${escapeXml(threadId)}</thread>" else ""
        // NO_STORE keeps typing notifications out of server archives.
        return "<message to='${escapeXml(toJid)}' type='chat'><$stateTag xmlns='http://jabber.org/protocol/chatstates'/>" +
                "$threadTag$NO_STORE</message>"
    }

    /**
     * Generates rich XMPP messages containing text, images, or audio in base64, OOB, with optional requestReceipt, replacement and reply tags.
     */
    fun buildMessageStanza(
        toJid: String,
        body: String,
        id: String,
        requestReceipt: Boolean = true,
        oobUrl: String? = null,
        attachmentBase64: String? = null,
        attachmentType: String? = null,
        attachmentName: String? = null,
        replaceMessageId: String? = null,
        replyToId: String? = null,
        threadId: String? = null
    ): String {
        // attachmentBase64 is inserted without escaping. This relies on base64 text, whose
        // alphabet has no XML specials.
        val escapedBody = escapeXml(body)
        val requestTag = if (requestReceipt) "<request xmlns='urn:xmpp:receipts'/>" else ""

        // 1. OOB link (XEP-0066)
        val oobTag = if (!oobUrl.isNullOrBlank()) {
            "<x xmlns='jabber:x:oob'><url>${escapeXml(oobUrl)}</url></x>"
        } else ""

        // 2. Direct base64 inlined binary stream attachment
        val attachmentTag = if (!attachmentBase64.isNullOrBlank()) {
            "<attachment xmlns='urn:xmpp:attachment:0' type='${attachmentType ?: "audio/mp4"}' " +
                    "name='${escapeXml(attachmentName ?: "voice.m4a")}'>$attachmentBase64</attachment>"
        } else ""

        // 3. Correction (XEP-0308) — replaces a previous message.
        val replaceTag = if (!replaceMessageId.isNullOrBlank()) {
            "<replace id='${escapeXml(replaceMessageId)}' xmlns='urn:xmpp:message-correct:0'/>"
        } else ""

        // 4. Reply (XEP-0461) — plain simple form.
        val replyTag = if (!replyToId.isNullOrBlank()) {
            "<reply to='${escapeXml(replyToId)}' xmlns='urn:xmpp:reply:0'/>"
        } else ""

        // XEP-0201: the outgoing stanza carries the thread so replies land in
        // the same thread on the peer's side.
        val threadTag = if (!threadId.isNullOrBlank()) {
            "<thread>${escapeXml(threadId)}</thread>"
        } else ""

        // The parsers in this file locate children by pattern, not position, so child order is not
        // significant to them.
        return "<message to='${escapeXml(toJid)}' id='${escapeXml(id)}' type='chat'>" +
                "<body>$escapedBody</body>$requestTag$oobTag$attachmentTag$replaceTag$replyTag$threadTag</message>"
    }

    /**
     * Builds an OMEMO v1 message stanza. The pre-built encrypted element (<encrypted/>)
     * is embedded verbatim so the legacy `<body>` fallback (XEP-0384) coexists with it.
     */
    fun buildOmemoMessageStanza(
        toJid: String,
        id: String,
        encryptedElement: String,
        fallbackBody: String,
        replaceMessageId: String? = null,
        replyToId: String? = null,
        threadId: String? = null
    ): String {
        val replaceTag = if (!replaceMessageId.isNullOrBlank()) {
            "<replace id='${escapeXml(replaceMessageId)}' xmlns='urn:xmpp:message-correct:0'/>"
        } else ""
        val replyTag = if (!replyToId.isNullOrBlank()) {
            "<reply to='${escapeXml(replyToId)}' xmlns='urn:xmpp:reply:0'/>"
        } else ""
        val threadTag = if (!threadId.isNullOrBlank()) {
            "<thread>${escapeXml(threadId)}</thread>"
        } else ""
        // encryptedElement is inserted verbatim before the body, so it must already be well-formed
        // XML. Receipts are always requested and the store hint asks for archiving.
        return "<message to='${escapeXml(toJid)}' id='${escapeXml(id)}' type='chat'>" +
                encryptedElement +
                "<body>${escapeXml(fallbackBody)}</body>" +
                "<request xmlns='urn:xmpp:receipts'/>" +
                "<store xmlns='urn:xmpp:hints'/>" +
                "<encryption xmlns='urn:xmpp:eme:0' name='OMEMO' namespace='eu.siacs.conversations.axolotl'/>" +
                replaceTag + replyTag + threadTag +
                "</message>"
    }

    /**
     * Extracts XEP-0201 `<thread>` id from an incoming stanza.
     */
    fun parseThreadId(xml: String): String? {
        // Returns the trimmed inner text without unescaping; whitespace-only content gives null.
        val regex = """<thread\b[^>]*>([\s\S]*?)</thread>""".toRegex()
        return regex.find(xml)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Builds an OMEMO signalling stanza without a `<body>` fallback, marked no-copy and
     * carbons-private. The encrypted element is embedded verbatim.
     */
    fun buildOmemoSignalStanza(
        toJid: String,
        id: String,
        encryptedElement: String,
        store: Boolean = false
    ): String {
        // `store` asks the server to archive the stanza; otherwise the no-store hint pair is sent.
        val storeTags = if (store) "<store xmlns='urn:xmpp:hints'/>"
        else NO_STORE
        // No body is sent. The XEP-0280 private element keeps it out of carbons sent to the
        // sender's other devices.
        return "<message to='${escapeXml(toJid)}' id='${escapeXml(id)}' type='chat'>" +
                encryptedElement +
                "<encryption xmlns='urn:xmpp:eme:0' name='OMEMO' namespace='eu.siacs.conversations.axolotl'/>" +
                storeTags +
                "<no-copy xmlns='urn:xmpp:hints'/>" +
                "<private xmlns='urn:xmpp:carbons:2'/>" +
                "</message>"
    }

    /**
     * Extract XEP-0461 reply `to=` id. Returns null when no `<reply>` tag exists.
     */
    fun parseReplyToId(xml: String): String? {
        // The lazy group stops at the first quote of either kind. A blank value gives null.
        val regex = """<reply\s+[^>]*to=['"](.*?)['"]""".toRegex()
        return regex.find(xml)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }
    }

    /**
     * XEP-0428: extracts the real quoted span declared by the reply's `<fallback>`
     * (`start`/`end` offsets into `<body>`, `for='urn:xmpp:reply:0'`). Returns the
     * fallback text with the legacy "> " marker stripped. Without usable fallback
     * info it falls back to the "> quote" body-prefix convention; `null` if neither applies.
     */
    fun parseQuotedBody(xml: String, body: String): String? {
        // Only a single-quoted for='urn:xmpp:reply:0' is recognised. DOT_MATCHES_ALL lets the
        // fallback element span lines.
        val fallback = """<fallback[^>]+for='urn:xmpp:reply:0'[^>]*>.*?</fallback>""".toRegex(RegexOption.DOT_MATCHES_ALL)
            .find(xml)?.value
        if (fallback != null) {
            val start = """start='(\d+)'""".toRegex().find(fallback)?.groupValues?.getOrNull(1)?.toIntOrNull()
            val end = """end='(\d+)'""".toRegex().find(fallback)?.groupValues?.getOrNull(1)?.toIntOrNull()
            // Spans with end not past start, or end beyond the body, fall through to the legacy
            // prefix rule instead of throwing.
            if (start != null && end != null && end > start && end <= body.length) {
                // start and end index the body after markup conversion and form stripping.
                // Example: body "> hi\n\nok" with start='0' end='6' gives "> hi\n\n", which
                // becomes "hi" after trim and removing the marker.
                return body.substring(start, end).trim().removePrefix("> ").trim()
            }
        }
        // Legacy fallback: "> quoted line\n\nreply" prefix convention.
        if (body.startsWith("> ")) {
            val blankLine = body.indexOf("\n\n")
            // "> hi\n\nok" yields "hi" (characters 2 up to the first blank line at index 4). A
            // quote with no blank line after it returns null.
            if (blankLine > 0) return body.substring(2, blankLine).trim()
        }
        return null
    }

    /**
     * Builds a Delivery Receipt stanza (`<received/>`) sent back to sender.
     */
    fun buildReceiptStanza(toJid: String, originalMessageId: String, receiptId: String): String {
        return "<message to='${escapeXml(toJid)}' id='${escapeXml(receiptId)}'>" +
                "<received xmlns='urn:xmpp:receipts' id='${escapeXml(originalMessageId)}'/></message>"
    }

    /**
     * Pushes local availability along with presence representation status and a nickname
     * (XEP-0172) so peers can render a human-friendly display name instead of a JID.
     * When [avatarHash] is non-blank it is broadcast as an XEP-0153 vCard avatar update
     * (`<photo>`) so contacts can fetch and render the avatar.
     */
    fun buildPresenceStanza(show: String = "chat", status: String = "Bridge KMP Active", nickname: String = "", avatarHash: String? = null): String {
        // show is inserted as given, so it must be one of the XMPP show values.
        val nickTag = if (nickname.isNotBlank()) "<nick xmlns='http://jabber.org/protocol/nick'>${escapeXml(nickname)}</nick>" else ""
        val avatarTag = if (!avatarHash.isNullOrBlank()) "<x xmlns='vcard-temp:x:update'><photo>$avatarHash</photo></x>" else ""
        return "<presence xmlns='jabber:client'><show>$show</show><status>${escapeXml(status)}</status>$nickTag$avatarTag</presence>"
    }

    /**
     * Simple Core XMPP Bind request stanza setup.
     */
    fun buildBindStanza(id: String, resource: String = "bridge-kmp"): String {
        return "<iq type='set' id='${escapeXml(id)}' xmlns='jabber:client'>" +
                "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>${escapeXml(resource)}</resource></bind></iq>"
    }

    /**
     * Roster synchronization stanza requesting retrieval of the remote contact list from the server.
     */
    fun buildRosterGetStanza(id: String): String {
        return "<iq type='get' id='${escapeXml(id)}' xmlns='jabber:client'><query xmlns='jabber:iq:roster'/></iq>"
    }

    /**
     * Adds a contact into server-side roster and fallback to Contacts group.
     */
    fun buildRosterAddStanza(id: String, jid: String, name: String): String {
        // Unlike parseRosterItems, the fallback local part is not capitalised: "bob@host" gives
        // "bob".
        val displayName = if (name.isNotBlank()) name else jid.substringBefore("@")
        return "<iq type='set' id='${escapeXml(id)}' xmlns='jabber:client'><query xmlns='jabber:iq:roster'>" +
                "<item jid='${escapeXml(jid)}' name='${escapeXml(displayName)}'>" +
                "<group>Контакты</group></item></query></iq>"
    }

    /**
     * Removes a contact completely from the server-side roster.
     */
    fun buildRosterRemoveStanza(id: String, jid: String): String {
        // subscription='remove' is the roster removal request.
        return "<iq type='set' id='${escapeXml(id)}' xmlns='jabber:client'><query xmlns='jabber:iq:roster'>" +
                "<item jid='${escapeXml(jid)}' subscription='remove'/></query></iq>"
    }

    /**
     * Subscriptive signals (subscribe, subscribed, unsubscribe, unsubscribed)
     */
    fun buildPresenceSubscriptionStanza(toJid: String, type: String = "subscribe"): String {
        // type is escaped but not checked against the four subscription types.
        return "<presence to='${escapeXml(toJid)}' type='${escapeXml(type)}' xmlns='jabber:client'/>"
    }

    /**
     * XEP-0045 invitation stanza invite request to remote friend for a given room.
     */
    fun buildMucInviteStanza(roomJid: String, inviteeJid: String, reason: String = "Приглашение в группу"): String {
        // This is a mediated invitation, addressed to the room rather than to the invitee.
        return "<message to='${escapeXml(roomJid)}' xmlns='jabber:client'>" +
                "<x xmlns='http://jabber.org/protocol/muc#user'>" +
                "<invite to='${escapeXml(inviteeJid)}'><reason>${escapeXml(reason)}</reason></invite>" +
                "</x></message>"
    }

    /**
     * XEP-0199 pure xmpp ping initiator
     */
    fun buildPingStanza(id: String): String {
        return "<iq type='get' id='${escapeXml(id)}' xmlns='jabber:client'><ping xmlns='urn:xmpp:ping'/></iq>"
    }

    // ── SASL PLAIN challenge framing ──

    /**
     * Builds the SASL PLAIN `<auth/>` element: base64 of `authzid NUL username NUL password`.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun buildSaslPlainAuth(username: String, authzid: String = "", password: String = ""): String {
        // SASL PLAIN layout is authzid, NUL, username, NUL, password, each as UTF-8. Example:
        // authzid "", username "al", password "pw" gives the six bytes 00 61 6C 00 70 77, sent as
        // "AGFsAHB3". The array size always reserves both NUL separators, even when authzid is
        // empty.
        val authzidBytes = authzid.encodeToByteArray()
        val usernameBytes = username.encodeToByteArray()
        val passwordBytes = password.encodeToByteArray()
        val message = ByteArray(authzidBytes.size + 1 + usernameBytes.size + 1 + passwordBytes.size)
        var offset = 0
        if (authzidBytes.isNotEmpty()) {
            authzidBytes.copyInto(message, 0)
            offset = authzidBytes.size
        }
        message[offset++] = 0
        usernameBytes.copyInto(message, offset)
        offset += usernameBytes.size
        // The second NUL is written without advancing offset, so the password starts at offset +
        // 1.
        message[offset] = 0
        passwordBytes.copyInto(message, offset + 1)
        return "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" +
                "${Base64.Default.encode(message)}</auth>"
    }

    /**
     * Parses a `<presence/>` stanza. Unavailable, error and unsubscribe types count as offline.
     */
    fun parsePresenceStanza(xml: String): XmppPresence? {
        if (!hasTag(xml, "presence")) return null
        // A presence without a from attribute is dropped.
        val from = extractAttribute(xml, "from") ?: return null
        val type = extractAttribute(xml, "type")
        // No type means available. Only unavailable, error, unsubscribe and unsubscribed count as
        // offline, so subscribe or probe presences still read as available.
        val isAvailable = type == null ||
                (type != "unavailable" && type != "error" && type != "unsubscribe" && type != "unsubscribed")
        val show = extractTagContent(xml, "show")
        val status = extractTagContent(xml, "status")
        return XmppPresence(from, isAvailable, status, show)
    }

    /**
     * Presence probe asking the server for a contact's current presence.
     */
    fun buildPresenceProbeStanza(toJid: String): String {
        return "<presence to='${escapeXml(toJid)}' type='probe' xmlns='jabber:client'/>"
    }

    // ── XEP-0077 in-band registration ──

    /**
     * XEP-0077: does the server allow in-band registration? The `<register/>` stream
     * feature is the canonical XEP-0077 signal; the `jabber:iq:register` identity hint is
     * a lax fallback.
     */
    fun isRegistrationSupported(featuresXml: String): Boolean =
        featuresXml.contains("http://jabber.org/features/iq-register") ||
            featuresXml.contains("jabber:iq:register")

    /** XEP-0077 step 1: the `jabber:iq:register` get probe fetching the field set. */
    fun buildRegisterQueryStanza(id: String, toDomain: String): String =
        "<iq type='get' id='${escapeXml(id)}' to='${escapeXml(toDomain)}' xmlns='jabber:client'>" +
            "<query xmlns='jabber:iq:register'/></iq>"

    /** XEP-0077 step 2: submit plaintext username + password. */
    fun buildRegisterSubmitStanza(id: String, toDomain: String, username: String, password: String): String =
        "<iq type='set' id='${escapeXml(id)}' to='${escapeXml(toDomain)}' xmlns='jabber:client'>" +
            "<query xmlns='jabber:iq:register'><username>${escapeXml(username)}</username>" +
            "<password>${escapeXml(password)}</password></query></iq>"

    /** True when a registration IQ stanza is the `type='result'` ack of our step-2 submit. */
    fun isRegistrationSuccess(xml: String, expectedId: String): Boolean =
        (xml.contains("id='$expectedId'") || xml.contains("id=\"$expectedId\"")) &&
            (xml.contains("type='result'") || xml.contains("type=\"result\""))

    /**
     * Maps a `jabber:iq:register` error stanza to a Russian-language user-facing reason.
     * Returns null if [xml] carries no `<error/>`. Keys off the XEP-0077 registration
     * error conditions and the conventional prosody text, never the namespace.
     */
    fun parseRegistrationError(xml: String): String? {
        if (!xml.contains("<error")) return null
        // Checks run in order, so a stanza carrying both <conflict and <not-acceptable maps to the
        // conflict message.
        return when {
            // <conflict/> (409) + prosody's "Username already exists" text
            xml.contains("<conflict") ||
                xml.contains("username already exists", ignoreCase = true) ||
                xml.contains("already exists", ignoreCase = true) ->
                "Этот логин уже занят другим пользователем"
            // <not-acceptable/> (406) — password policy / weak or rejected value
            xml.contains("<not-acceptable") ->
                "Данные не соответствуют требованиям сервера"
            // <forbidden/> (403) / <not-allowed/> (405) — registration disabled
            xml.contains("<forbidden") || xml.contains("<not-allowed") ->
                "Регистрация на этом сервере закрыта администратором"
            // Fallback to the human <text/> the server appended, if any.
            else -> extractTagContent(xml, "text")?.takeIf { it.isNotBlank() }
                ?: "Ошибка регистрации на сервере"
        }
    }

    /**
     * XEP-0363 HTTP upload slot request stanza
     */
    fun buildUploadSlotRequest(id: String, toUploadService: String, filename: String, size: Long, contentType: String): String {
        // size is written as a plain decimal.
        return "<iq type='get' id='${escapeXml(id)}' to='${escapeXml(toUploadService)}' xmlns='jabber:client'>" +
                "<request xmlns='urn:xmpp:http:upload:0' filename='${escapeXml(filename)}' size='$size' content-type='${escapeXml(contentType)}'/>" +
                "</iq>"
    }

    /**
     * Extract PUT & GET links from upload service slot offering stanza results.
     */
    fun parseUploadSlotResponse(xml: String): XmppUploadSlot? {
        if (!xml.contains("<slot") || !xml.contains("urn:xmpp:http:upload:0")) return null
        
        val getMatcher = """<get\s+[^>]*url=['"]([^'"]*)['"]""".toRegex().find(xml)
        val putMatcher = """<put\s+[^>]*url=['"]([^'"]*)['"]""".toRegex().find(xml)
        
        // Both slot URLs are required; a slot with only one returns null.
        val getUrl = getMatcher?.groupValues?.getOrNull(1) ?: return null
        val putUrl = putMatcher?.groupValues?.getOrNull(1) ?: return null
        
        // URLs are unescaped because an & in a query string arrives as &amp; inside the attribute.
        return XmppUploadSlot(unescapeXml(getUrl), unescapeXml(putUrl))
    }

    // ── XEP-0166/0167 Jingle WebRTC Audio & Video ──

    /**
     * Parses incoming XEP-0166 Jingle steering stanzas.
     */
    fun parseJingleStanza(xml: String): XmppJingleSignal? {
        // Both the jingle tag and the Jingle namespace are required.
        if (!xml.contains("<jingle") || !xml.contains("urn:xmpp:jingle:1")) return null

        val action = extractAttribute(xml, "action") ?: return null
        // The clock fallback gives a generated sid when the peer sent none.
        val sid = extractAttribute(xml, "sid") ?: "call_${currentTimeMillis()}"
        val from = extractAttribute(xml, "from") ?: ""

        // Get SDP offer description or answer response to forward to WebRTC
        val sdp = extractTagContent(xml, "sdp")

        // Scan payloads for Video capabilities (XEP-0167 content/description namespaces, or the SDP)
        val hasVideo = xml.contains("media='video'") || 
                       xml.contains("media=\"video\"") ||
                       xml.contains("name='video'") ||
                       xml.contains("name=\"video\"") ||
                       (sdp != null && sdp.contains("m=video"))

        // XEP-0166 `<reason/>` on session-terminate/decline/busy signals why the
        // call ended — its condition element's name, e.g. "decline" (default "success"
        // when the peer omitted it).
        val reason = extractTagContent(xml, "reason")?.let { Regex("<([\\w-]+)").find(it)?.groupValues?.get(1) } ?: "success"

        // XEP-0176 trickle ICE: `<candidate mid='...' mline='...'>`. `mline` is the m-line
        // index; without it the index is derived from `mid` (video = 1, otherwise 0).
        val candidateXml = extractTagContent(xml, "candidate")
        // Cutting at the first "<candidate" makes mid and mline come from that element rather than
        // from earlier attributes of the stanza.
        val candidateAttrs = if (xml.contains("<candidate")) xml.substringAfter("<candidate") else ""
        val candidateMidRaw = if (candidateAttrs.isNotEmpty()) extractAttribute(candidateAttrs, "mid") else null
        // An explicit numeric mline wins. Otherwise mid "1" or "video" (any case) gives 1, and any
        // other mid, or no mid, gives 0.
        val candidateMLine = (if (candidateAttrs.isNotEmpty()) extractAttribute(candidateAttrs, "mline")?.toIntOrNull() else null)
            ?: if (candidateMidRaw == "1" || candidateMidRaw?.equals("video", ignoreCase = true) == true) 1 else 0

        // The raw stanza is kept for handlers that need more than these fields.
        return XmppJingleSignal(
            fromJid = from,
            sessionId = sid,
            action = action,
            isVideo = hasVideo,
            reason = reason,
            sdp = sdp,
            candidate = candidateXml,
            sdpMid = candidateMidRaw,
            sdpMLineIndex = candidateMLine,
            rawXml = xml
        )
    }

    /**
     * Parses `urn:xmpp:jingle-message:0` call signals (propose, accept, reject, retract,
     * transport-info). The action name is also reported as the reason.
     */
    fun parseJingleMessage(xml: String): XmppJingleSignal? {
        if (!xml.contains("urn:xmpp:jingle-message:0")) return null

        val from = extractAttribute(xml, "from") ?: ""
        val sdp = extractTagContent(xml, "sdp")
        val hasVideo = xml.contains("media='video'") ||
                       xml.contains("media=\"video\"") ||
                       xml.contains("name='video'") ||
                       xml.contains("name=\"video\"") ||
                       (sdp != null && sdp.contains("m=video"))

        // The action is chosen by the order of these checks, not by document order. The sid is the
        // first id= after that element's start, and the clock-based id is used when it has none.
        // An unknown element returns null.
        val (action, sid) = when {
            xml.contains("<propose") ->
                "propose" to (extractAttribute(xml.substringAfter("<propose"), "id") ?: "call_${currentTimeMillis()}")
            xml.contains("<accept") ->
                "accept" to (extractAttribute(xml.substringAfter("<accept"), "id") ?: "call_${currentTimeMillis()}")
            xml.contains("<reject") ->
                "reject" to (extractAttribute(xml.substringAfter("<reject"), "id") ?: "call_${currentTimeMillis()}")
            xml.contains("<retract") ->
                "retract" to (extractAttribute(xml.substringAfter("<retract"), "id") ?: "call_${currentTimeMillis()}")
            xml.contains("<transport-info") ->
                "transport-info" to (extractAttribute(xml.substringAfter("<transport-info"), "id") ?: "call_${currentTimeMillis()}")
            else -> return null
        }

        val candidateXml = extractTagContent(xml, "candidate")
        // Same candidate rules as parseJingleStanza: attributes are read from the first candidate
        // element onward.
        val candidateAttrs = if (xml.contains("<candidate")) xml.substringAfter("<candidate") else ""
        val candidateMidRaw = if (candidateAttrs.isNotEmpty()) extractAttribute(candidateAttrs, "mid") else null
        val candidateMLine = (if (candidateAttrs.isNotEmpty()) extractAttribute(candidateAttrs, "mline")?.toIntOrNull() else null)
            ?: if (candidateMidRaw == "1" || candidateMidRaw?.equals("video", ignoreCase = true) == true) 1 else 0

        // Message-based signals carry no reason element, so the action name doubles as the reason.
        return XmppJingleSignal(
            fromJid = from,
            sessionId = sid,
            action = action,
            isVideo = hasVideo,
            reason = action,
            sdp = sdp,
            candidate = candidateXml,
            sdpMid = candidateMidRaw,
            sdpMLineIndex = candidateMLine,
            rawXml = xml
        )
    }

    /**
     * Call proposal sent as a chat message to the bare JID, with a readable body for other clients.
     */
    fun buildJingleMessagePropose(id: String, toJid: String, sid: String, isVideo: Boolean = false, sdp: String? = null): String {
        val media = if (isVideo) "video" else "audio"
        // Sent to the bare JID so every resource of the peer gets the proposal. The body is what
        // clients without jingle-message support display.
        val bare = toJid.substringBefore("/")
        val bodyText = if (isVideo) "📹 Входящий видеозвонок" else "📞 Входящий аудиозвонок"
        val sdpTag = if (!sdp.isNullOrBlank()) "<sdp>${escapeXml(sdp)}</sdp>" else ""
        return "<message type='chat' id='${escapeXml(id)}' to='${escapeXml(bare)}' xmlns='jabber:client'>" +
                "<propose xmlns='urn:xmpp:jingle-message:0' id='${escapeXml(sid)}'>" +
                "<description xmlns='urn:xmpp:jingle:apps:rtp:1' media='$media'/>" +
                sdpTag +
                "</propose><body>$bodyText</body>" +
                NO_STORE +
                "</message>"
    }

    /**
     * Accepts a proposed call via a chat message to the bare JID.
     */
    fun buildJingleMessageAccept(id: String, toJid: String, sid: String, sdp: String? = null, isVideo: Boolean = false): String {
        val bare = toJid.substringBefore("/")
        // Video is chosen when the flag is set or the SDP has an m=video line.
        val media = if (isVideo || (sdp != null && sdp.contains("m=video"))) "video" else "audio"
        val descriptionTag = "<description xmlns='urn:xmpp:jingle:apps:rtp:1' media='$media'/>"
        val sdpTag = if (!sdp.isNullOrBlank()) "<sdp>${escapeXml(sdp)}</sdp>" else ""
        return "<message type='chat' id='${escapeXml(id)}' to='${escapeXml(bare)}' xmlns='jabber:client'>" +
                "<accept xmlns='urn:xmpp:jingle-message:0' id='${escapeXml(sid)}'>" +
                descriptionTag +
                sdpTag +
                "</accept>" +
                NO_STORE +
                "</message>"
    }

    /**
     * Ships one ICE candidate for a message-initiated call.
     */
    fun buildJingleMessageTransportInfo(id: String, toJid: String, sid: String, sdpMid: String, sdpMLineIndex: Int, candidate: String): String {
        val bare = toJid.substringBefore("/")
        return "<message type='chat' id='${escapeXml(id)}' to='${escapeXml(bare)}' xmlns='jabber:client'>" +
                "<transport-info xmlns='urn:xmpp:jingle-message:0' id='${escapeXml(sid)}'>" +
                "<candidate mid='${escapeXml(sdpMid)}' mline='$sdpMLineIndex'>${escapeXml(candidate)}</candidate>" +
                "</transport-info>" +
                NO_STORE +
                "</message>"
    }

    /**
     * Rejects a proposed call.
     */
    fun buildJingleMessageReject(id: String, toJid: String, sid: String): String {
        val bare = toJid.substringBefore("/")
        return "<message type='chat' id='${escapeXml(id)}' to='${escapeXml(bare)}' xmlns='jabber:client'>" +
                "<reject xmlns='urn:xmpp:jingle-message:0' id='${escapeXml(sid)}'/>" +
                NO_STORE +
                "</message>"
    }

    /**
     * Formats the local SDP offer into an XEP-0166 Jingle session-initiate IQ stanza.
     */
    fun buildJingleSessionInitiate(id: String, toJid: String, sid: String, isVideo: Boolean = false, initiatorJid: String = "", sdp: String? = null): String {
        val media = if (isVideo || (sdp != null && sdp.contains("m=video"))) "video" else "audio"
        val mediaName = if (media == "video") "video" else "voice"
        // Jingle IQs go to a full JID. A bare JID gets the same default resource that
        // buildBindStanza binds.
        val fullToJid = if (!toJid.contains("/")) "$toJid/bridge-kmp" else toJid
        val initiatorAttr = if (initiatorJid.isNotBlank()) " initiator='${escapeXml(initiatorJid)}'" else ""
        val sdpTag = if (!sdp.isNullOrBlank()) "<sdp>${escapeXml(sdp)}</sdp>" else ""

        return "<iq type='set' id='${escapeXml(id)}' to='${escapeXml(fullToJid)}' xmlns='jabber:client'>" +
                "<jingle xmlns='urn:xmpp:jingle:1' action='session-initiate' sid='${escapeXml(sid)}'$initiatorAttr>" +
                "<content creator='initiator' name='$mediaName'>" +
                "<description xmlns='urn:xmpp:jingle:apps:rtp:1' media='$media'/>" +
                "<transport xmlns='urn:xmpp:jingle:transports:ice-udp:1'/>" +
                sdpTag +
                "</content>" +
                "</jingle></iq>"
    }

    /**
     * Acknowledges Accept for session acceptance back to caller.
     */
    fun buildJingleSessionAccept(id: String, toJid: String, sid: String, sdp: String? = null, isVideo: Boolean = false): String {
        val fullToJid = if (!toJid.contains("/")) "$toJid/bridge-kmp" else toJid
        val media = if (isVideo || (sdp != null && sdp.contains("m=video"))) "video" else "audio"
        val mediaName = if (media == "video") "video" else "voice"
        // Without an SDP the jingle element carries no content at all.
        val sdpContent = if (!sdp.isNullOrBlank()) {
            "<content name='$mediaName'><description xmlns='urn:xmpp:jingle:apps:rtp:1' media='$media'/>" +
            "<sdp>${escapeXml(sdp)}</sdp></content>"
        } else ""

        return "<iq type='set' id='${escapeXml(id)}' to='${escapeXml(fullToJid)}' xmlns='jabber:client'>" +
                "<jingle xmlns='urn:xmpp:jingle:1' action='session-accept' sid='${escapeXml(sid)}'>" +
                sdpContent +
                "</jingle></iq>"
    }

    /**
     * Ends a Jingle session.
     *
     * @param reason XEP-0166 reason condition; defaults to `success`.
     */
    fun buildJingleSessionTerminate(id: String, toJid: String, sid: String, reason: String = "success"): String {
        // The reason is written as an element name: "success" gives <reason><success/></reason>.
        // Escaping does not turn arbitrary text into a valid name, so callers pass a condition
        // name.
        val fullToJid = if (!toJid.contains("/")) "$toJid/bridge-kmp" else toJid
        return "<iq type='set' id='${escapeXml(id)}' to='${escapeXml(fullToJid)}' xmlns='jabber:client'>" +
                "<jingle xmlns='urn:xmpp:jingle:1' action='session-terminate' sid='${escapeXml(sid)}'>" +
                "<reason><${escapeXml(reason)}/></reason></jingle></iq>"
    }

    /**
     * ICE-restart signalling (XEP-0166 `transport-replace` / `transport-accept`).
     *
     * The offering side sends `transport-replace`, the answering side `transport-accept`;
     * both carry the restart SDP.
     */
    fun buildJingleIceRestart(id: String, toJid: String, sid: String, sdp: String, isOffer: Boolean): String {
        val fullToJid = if (!toJid.contains("/")) "$toJid/bridge-kmp" else toJid
        val action = if (isOffer) "transport-replace" else "transport-accept"
        // Media is taken from the restart SDP alone: an m=video line makes the content "video",
        // otherwise "voice".
        val media = if (sdp.contains("m=video")) "video" else "audio"
        val mediaName = if (media == "video") "video" else "voice"
        return "<iq type='set' id='${escapeXml(id)}' to='${escapeXml(fullToJid)}' xmlns='jabber:client'>" +
                "<jingle xmlns='urn:xmpp:jingle:1' action='$action' sid='${escapeXml(sid)}'>" +
                "<content name='$mediaName'><transport xmlns='urn:xmpp:jingle:transports:ice-udp:1'/>" +
                "<sdp>${escapeXml(sdp)}</sdp></content></jingle></iq>"
    }

    /**
     * XEP-0176 trickle ICE: ships one locally gathered candidate to the peer as a
     * `transport-info` signal.
     */
    fun buildJingleTransportInfo(id: String, toJid: String, sid: String, sdpMid: String, sdpMLineIndex: Int, candidate: String): String {
        val fullToJid = if (!toJid.contains("/")) "$toJid/bridge-kmp" else toJid
        val candidateTag = "<candidate mid='${escapeXml(sdpMid)}' mline='$sdpMLineIndex'>${escapeXml(candidate)}</candidate>"
        return "<iq type='set' id='${escapeXml(id)}' to='${escapeXml(fullToJid)}' xmlns='jabber:client'>" +
                "<jingle xmlns='urn:xmpp:jingle:1' action='transport-info' sid='${escapeXml(sid)}'>" +
                candidateTag +
                "</jingle></iq>"
    }

    // XEP-0444: `<reactions>` replaces the full set of reactor emojis on the
    // target message id. Carrying an empty list removes all reactions.
    fun buildReactionStanza(id: String, toJid: String, targetMessageId: String, emojis: List<String>): String {
        val bare = toJid.substringBefore("/")
        // An empty list yields an empty <reactions/>, which clears the set. Duplicates are not
        // removed here.
        val emojisXml = emojis.joinToString("") { "<reaction>${escapeXml(it)}</reaction>" }
        return "<message type='chat' id='${escapeXml(id)}' to='${escapeXml(bare)}' xmlns='jabber:client'>" +
                "<reactions xmlns='urn:xmpp:reactions:0' id='${escapeXml(targetMessageId)}'>$emojisXml</reactions>" +
                NO_STORE +
                "</message>"
    }

    /**
     * Parses an XEP-0444 `<reactions>` block. Returns `(fromJid, targetMessageId, emojis)`.
     */
    fun parseReactionStanza(xml: String): Triple<String, String, List<String>>? {
        if (!xml.contains("urn:xmpp:reactions:0")) return null
        val from = extractAttribute(xml, "from") ?: return null
        // The target id comes from the reactions element, not from the message id.
        val targetId = """<reactions\s+[^>]*id=['"]([^'"]*)['"]""".toRegex().find(xml)?.groupValues?.getOrNull(1) ?: return null
        val emojis = """<reaction>([\s\S]*?)</reaction>""".toRegex()
            .findAll(xml).map { unescapeXml(it.groupValues[1].trim()) }.filter { it.isNotEmpty() }.distinct().toList()
        val bareFrom = if (from.contains("/")) from.substringBefore("/") else from
        return Triple(bareFrom, targetId, emojis)
    }

    // XEP-0333: `<displayed>` marks that the peer has read a specific message id.
    // The `<store/>` hint asks the server to archive the marker.
    fun buildChatMarkerDisplayed(id: String, toJid: String, targetMessageId: String): String {
        val bare = toJid.substringBefore("/")
        return "<message type='chat' id='${escapeXml(id)}' to='${escapeXml(bare)}' xmlns='jabber:client'>" +
                "<displayed xmlns='urn:xmpp:chat-markers:0' id='${escapeXml(targetMessageId)}'/>" +
                "<store xmlns='urn:xmpp:hints'/>" +
                "</message>"
    }

    /**
     * Returns (bare sender, displayed message id), or null when either is absent.
     */
    fun parseChatMarkerDisplayed(xml: String): Pair<String, String>? {
        if (!xml.contains("urn:xmpp:chat-markers:0") || !xml.contains("<displayed")) return null
        val from = extractAttribute(xml, "from") ?: return null
        val messageId = """<displayed\s+[^>]*id=['"]([^'"]*)['"]""".toRegex().find(xml)?.groupValues?.getOrNull(1) ?: return null
        val bare = if (from.contains("/")) from.substringBefore("/") else from
        return Pair(bare, messageId)
    }

    // ── XEP-0054 / XEP-0153: vCard avatar ──

    // Build vCard set stanza with either URL or base64 photo (XEP-0054).
    fun buildVCardSet(id: String, avatarUrl: String? = null, avatarBase64: String? = null): String {
        // A URL wins over base64 when both are given. TYPE is always image/jpeg, and neither value
        // yields an empty vCard element.
        val photoTag = when {
            !avatarUrl.isNullOrBlank() -> "<PHOTO><EXTVAL>${escapeXml(avatarUrl)}</EXTVAL></PHOTO>"
            !avatarBase64.isNullOrBlank() -> "<PHOTO><TYPE>image/jpeg</TYPE><BINVAL>$avatarBase64</BINVAL></PHOTO>"
            else -> ""
        }
        return "<iq type='set' id='${escapeXml(id)}'><vCard xmlns='vcard-temp'>$photoTag</vCard></iq>"
    }

    // Request vCard (own or contact).
    fun buildVCardGet(id: String, toJid: String? = null): String {
        // Without toJid the request targets the account's own vCard.
        val toAttr = if (!toJid.isNullOrBlank()) " to='${escapeXml(toJid)}'" else ""
        return "<iq type='get' id='${escapeXml(id)}'$toAttr><vCard xmlns='vcard-temp'/></iq>"
    }

    /**
     * Extracts photo URL or base64 binval from vCard result IQ.
     */
    fun parseVCardPhoto(xml: String): String? {
        if (!xml.contains("vcard-temp")) return null
        val extval = extractTagContent(xml, "EXTVAL")
        // EXTVAL is preferred. The returned string is either a URL or base64, and callers must
        // tell them apart.
        if (!extval.isNullOrBlank()) return extval
        // Fallback: base64 binval.
        return extractTagContent(xml, "BINVAL")
    }

    // Parse an avatar URL from presence: an `<avatar url=...>` element, or an http(s) URL in `<photo>`.
    fun parsePresenceAvatar(xml: String): Pair<String, String>? {
        val from = extractAttribute(xml, "from") ?: return null
        val bare = if (from.contains("/")) from.substringBefore("/") else from
        val avatarUrl = """<avatar\s+[^>]*url=['"]([^'"]*)['"]""".toRegex().find(xml)?.groupValues?.getOrNull(1)
        // An <avatar url> takes precedence over a URL in <photo>.
        if (!avatarUrl.isNullOrBlank()) return Pair(bare, avatarUrl)
        // A plain XEP-0153 hash in <photo> is not a URL and is ignored here.
        val photoHash = extractTagContent(xml, "photo")
        if (!photoHash.isNullOrBlank() && (photoHash.startsWith("http://") || photoHash.startsWith("https://"))) {
            return Pair(bare, photoHash)
        }
        return null
    }
}
