/*
 * Recognises chat rooms by a host that begins with "conference.". Parses incoming room presences,
 * groupchat messages, invites, affiliation lists and room names out of raw stanza strings, and
 * builds the outgoing stanzas for joining, configuring, moderating and messaging rooms. Parsing
 * uses regular expressions on the text, not an XML parser: openTag isolates a stanza's opening
 * tag, and attr reads a quoted attribute from it and unescapes the value. The builders escape
 * interpolated values through XmppXmlCodec. The object holds no state, so its functions can be
 * called in any order.
 */
package im.bridge.network.xmpp

import kotlin.random.Random

object XmppMuc {

    const val NS_MUC = "http://jabber.org/protocol/muc"
    const val NS_USER = "http://jabber.org/protocol/muc#user"
    const val NS_OWNER = "http://jabber.org/protocol/muc#owner"
    const val NS_ADMIN = "http://jabber.org/protocol/muc#admin"

    fun isRoomJid(jid: String): Boolean {
        val host = jid.substringBefore('/').substringAfter('@', "")
        return host.startsWith("conference.")
    }

    fun newRoomJid(domain: String): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        // The local part is "g" plus 12 characters drawn from 36 lowercase letters and digits, 13
        // characters in all, and the result always passes isRoomJid.
        val local = "g" + (1..12).map { chars[Random.nextInt(chars.length)] }.joinToString("")
        return "$local@conference.$domain"
    }

    private fun attr(tag: String, name: String): String? {
        // The name is interpolated into the pattern and must follow the start of the string or
        // whitespace, so asking for "from" does not match "xfrom". Only the first match counts,
        // and the value cannot contain either quote character.
        val m = Regex("""(?:^|\s)$name=['"]([^'"]*)['"]""").find(tag)
        return m?.groupValues?.get(1)?.let { XmppXmlCodec.unescapeXml(it) }
    }

    private fun openTag(xml: String): String {
        // Returns everything before the first '>', without it; a self-closing tag keeps its
        // trailing '/'. Input with no '>' is returned whole.
        val i = xml.indexOf('>')
        return if (i < 0) xml else xml.substring(0, i)
    }

    /** Occupante di una stanza. */
    class Occupant(
        val nick: String,
        val jid: String?,        // non-anonima → è un JID reale
        val affiliation: String, // owner/admin/member/none/outcast
        val role: String,        // moderator/participant/visitor/none
    )

    /**
     * One incoming room presence as produced by parsePresence; nick is the sender's resource and
     * is empty when there is none.
     */
    class RoomPresence(
        val room: String,            // bare jid
        val nick: String,
        val unavailable: Boolean,
        val error: String?,          // XMPP error condition, null se ok
        val occupant: Occupant?,     // qualsiasi occupant (incl. noi)
        val codes: Set<Int>,         // status codes <status code='...'/>
        val destroyed: Boolean,      // <destroy/> presente
    )

    /**
     * One room message as produced by parseGroupMessage, which never sets encrypted or
     * undecryptable, leaving both false.
     */
    class GroupMessage(
        val room: String,
        val nick: String,
        val id: String,
        val body: String,
        val timestamp: Long?,        // epoch ms da <delay stamp=...>, null se assente
        val subject: String?,
        val encrypted: Boolean = false,
        val undecryptable: Boolean = false,
        val replyToId: String? = null,
        val replaceId: String? = null, // urn:xmpp:message-correct:0 <replace id='...'/>
    )

    /**
     * room and from are bare and lowercased; from and reason may be empty strings.
     */
    class Invite(val room: String, val from: String, val reason: String)

    /** Parsing del presence entrante di una stanza. */
    fun parsePresence(xml: String): RoomPresence? {
        /**
         * Only the literal prefix is checked, so leading whitespace makes this return null.
         */
        if (!xml.startsWith("<presence")) return null
        val tag = openTag(xml)
        val from = attr(tag, "from") ?: return null
        /**
         * The room is lowercased while the nick keeps its case; presences whose sender is not on a
         * room host are rejected.
         */
        val room = from.substringBefore('/').lowercase()
        if (!isRoomJid(room)) return null
        val nick = from.substringAfter('/', "")
        val type = attr(tag, "type")
        /**
         * Collects every status code in the whole stanza; a digit run too large for Int is dropped
         * by toIntOrNull.
         */
        val codes = Regex("""<status\s+code=['"](\d+)['"]""").findAll(xml)
            .map { it.groupValues[1].toIntOrNull() }
            .filterNotNull()
            .toSet()
        /**
         * Reads only the first item element anywhere in the stanza; without one, occupant is null.
         * A missing affiliation or role defaults to "none".
         */
        val item = Regex("""<item\b([^>]*?)/?>""").find(xml)?.groupValues?.get(1)
        val occupant = item?.let {
            Occupant(
                nick = nick,
                jid = attr(it, "jid")?.substringBefore('/')?.lowercase(),
                affiliation = attr(it, "affiliation") ?: "none",
                role = attr(it, "role") ?: "none",
            )
        }
        /**
         * The condition is the name of the first stanzas-namespace element after the opening error
         * tag, such as "item-not-found"; if none matches, the generic "error" is used.
         */
        val error = if (type == "error") {
            Regex("""<error\b[\s\S]*?<([a-z-]+)\s+xmlns=['"]urn:ietf:params:xml:ns:xmpp-stanzas['"]""")
                .find(xml)?.groupValues?.get(1) ?: "error"
        } else null
        return RoomPresence(
            room = room,
            nick = nick,
            unavailable = type == "unavailable",
            error = error,
            occupant = occupant,
            codes = codes,
            destroyed = xml.contains("<destroy"),
        )
    }

    /** Messaggio groupchat. null se non è di una stanza. */
    fun parseGroupMessage(xml: String): GroupMessage? {
        if (!xml.startsWith("<message")) return null
        val tag = openTag(xml)
        // Only type groupchat passes, so messages of any other type return null even when they
        // come from a room.
        if (attr(tag, "type") != "groupchat") return null
        val from = attr(tag, "from") ?: return null
        val room = from.substringBefore('/').lowercase()
        if (!isRoomJid(room)) return null
        // A missing id becomes an empty string and a missing body an empty body, while a missing
        // subject stays null.
        val id = attr(tag, "id") ?: ""
        val body = XmppXmlCodec.extractTagContent(xml, "body").orEmpty()
        val subject = XmppXmlCodec.extractTagContent(xml, "subject")
        // Reads the stamp of the first delay element only; a stamp that isoToMillis cannot read
        // also leaves timestamp null.
        val stamp = Regex("""<delay\b[^>]*stamp=['"]([^'"]+)['"]""").find(xml)?.groupValues?.get(1)
        // Holds the id of the message being corrected; an empty id attribute gives an empty
        // string, not null.
        val replaceId = Regex("""<replace\s+[^>]*id=['"]([^'"]*)['"]""").find(xml)?.groupValues?.getOrNull(1)
        return GroupMessage(
            room = room,
            nick = from.substringAfter('/', ""),
            id = id,
            body = body,
            timestamp = stamp?.let { isoToMillis(it) },
            subject = subject,
            replyToId = XmppXmlCodec.parseReplyToId(xml),
            replaceId = replaceId,
        )
    }

    /** Invito a stanza (mediato #user o diretto jabber:x:conference). */
    fun parseInvite(xml: String): Invite? {
        // The mediated form is checked first, so a stanza carrying both forms is read as mediated.
        if (!xml.startsWith("<message")) return null
        val tag = openTag(xml)
        // Mediato
        if (xml.contains(NS_USER) && xml.contains("<invite")) {
            // In the mediated form the message comes from the room itself. The inviter is the
            // invite element's own from attribute, bare and lowercased, or empty if it is absent.
            val from = attr(tag, "from") ?: return null
            val room = from.substringBefore('/').lowercase()
            if (!isRoomJid(room)) return null
            val invAttrs = Regex("""<invite\b([^>]*)>""").find(xml)?.groupValues?.get(1).orEmpty()
            val reason = XmppXmlCodec.extractTagContent(xml, "reason") ?: ""
            val inviter = attr(invAttrs, "from")?.substringBefore('/')?.lowercase().orEmpty()
            return Invite(room, inviter, reason)
        }
        // Diretto
        val x = Regex("""<x\b[^>]*jabber:x:conference[^>]*>""").find(xml)?.value
        if (x != null) {
            val room = (attr(x, "jid") ?: return null).lowercase()
            if (!isRoomJid(room)) return null
            val inviter = attr(tag, "from").orEmpty().substringBefore('/').lowercase()
            return Invite(room, inviter, attr(x, "reason").orEmpty())
        }
        return null
    }


    // Stati presenza
    fun buildJoin(room: String, nick: String, historyMax: Int): String =
        "<presence to='${escapeText(room)}/${escapeText(nick)}' xmlns='jabber:client'>" +
                "<x xmlns='$NS_MUC'><history maxstanzas='$historyMax'/></x></presence>"

    /**
     * Addressed to the same occupant JID room/nick that buildJoin uses.
     */
    fun buildLeave(room: String, nick: String): String =
        "<presence type='unavailable' to='${escapeText(room)}/${escapeText(nick)}' xmlns='jabber:client'/>"

    // Ownership
    fun buildRoomConfig(id: String, room: String, title: String): String =
        "<iq type='set' id='${escapeText(id)}' to='${escapeText(room)}' xmlns='jabber:client'>" +
                "<query xmlns='$NS_OWNER'><x xmlns='jabber:x:data' type='submit'>" +
                "<field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>" +
                "<field var='muc#roomconfig_roomname'><value>${escapeText(title)}</value></field>" +
                "<field var='muc#roomconfig_persistentroom'><value>1</value></field>" +
                "<field var='muc#roomconfig_publicroom'><value>0</value></field>" +
                "<field var='muc#roomconfig_membersonly'><value>1</value></field>" +
                "<field var='muc#roomconfig_whois'><value>anyone</value></field>" +
                "</x></query></iq>"


    /**
     * Every builder passes caller values through this before placing them in attributes or text.
     */
    private fun escapeText(s: String) = XmppXmlCodec.escapeXml(s)

    /**
     * True only for a message from the bare room JID, with no resource, that carries a muc#user
     * item and no body.
     */
    fun isMembershipNotice(xml: String): Boolean {
        if (!xml.startsWith("<message")) return false
        val from = attr(openTag(xml), "from") ?: return false
        return isRoomJid(from) && !from.contains('/') &&
                xml.contains(NS_USER) && xml.contains("<item") && !xml.contains("<body")
    }

    /** Coppie (jid, affiliation) dagli <item/> di un IQ di affiliazioni. */
    fun parseAffiliationItems(xml: String): List<Pair<String, String>> =
        Regex("""<item\b([^>]*?)/?>""").findAll(xml).mapNotNull { m ->
            val jid = attr(m.groupValues[1], "jid")?.substringBefore('/')?.lowercase()
                ?: return@mapNotNull null
            // Items without a jid are skipped, and a missing affiliation becomes "none". For
            // example, <item jid='A@x/r' affiliation='member'/> gives ("a@x", "member").
            jid to (attr(m.groupValues[1], "affiliation") ?: "none")
        }.toList()

    /**
     * Returns the first non-blank name among the identity elements, or null if there is none; it
     * suits replies to buildRoomInfoQuery.
     */
    fun parseRoomName(xml: String): String? =
        Regex("""<identity\b([^>]*?)/?>""").findAll(xml)
            .mapNotNull { attr(it.groupValues[1], "name") }
            .firstOrNull { it.isNotBlank() }

    // Moderazione / partecipazione
    fun buildAffiliationSet(id: String, room: String, jid: String, affiliation: String): String =
        "<iq type='set' id='${escapeText(id)}' to='${escapeText(room)}' xmlns='jabber:client'>" +
                "<query xmlns='$NS_ADMIN'>" +
                "<item jid='${escapeText(jid)}' affiliation='${escapeText(affiliation)}'/>" +
                "</query></iq>"

    /**
     * An item carrying only an affiliation asks for the JIDs that hold it; parseAffiliationItems
     * can read the reply.
     */
    fun buildAffiliationGet(id: String, room: String, affiliation: String): String =
        "<iq type='get' id='${escapeText(id)}' to='${escapeText(room)}' xmlns='jabber:client'>" +
                "<query xmlns='$NS_ADMIN'><item affiliation='${escapeText(affiliation)}'/></query></iq>"

    /**
     * The invite is addressed to the room with the invitee inside the invite element, which is the
     * mediated form that parseInvite reads first.
     */
    fun buildInvite(room: String, jid: String, reason: String): String =
        "<message to='${escapeText(room)}' xmlns='jabber:client'>" +
                "<x xmlns='$NS_USER'><invite to='${escapeText(jid)}'><reason>${escapeText(reason)}</reason></invite></x>" +
                "</message>"



    fun buildDestroy(id: String, room: String, reason: String): String =
        "<iq type='set' id='${escapeText(id)}' to='${escapeText(room)}' xmlns='jabber:client'>" +
                "<query xmlns='$NS_OWNER'><destroy><reason>${escapeText(reason)}</reason></destroy></query></iq>"

    fun buildRoomInfoQuery(id: String, room: String): String =
        "<iq type='get' id='${escapeText(id)}' to='${escapeText(room)}' xmlns='jabber:client'>" +
                "<query xmlns='http://jabber.org/protocol/disco#info'/></iq>"


    // Groupchat cifrato
    fun buildEncryptedGroupMessage(
        room: String, id: String, encryptedElement: String, fallbackBody: String,
        replyToId: String? = null,
        replaceMessageId: String? = null,
    ): String {
        // Unlike the other arguments, encryptedElement is inserted unescaped, so it must already
        // be well-formed XML.
        val to = escapeText(room); val mid = escapeText(id); val body = escapeText(fallbackBody)
        // A null or blank id omits the replace element; replyToId is handled the same way in the
        // returned string.
        val replaceXml = if (replaceMessageId.isNullOrBlank()) "" else
            "<replace id='${escapeText(replaceMessageId)}' xmlns='urn:xmpp:message-correct:0'/>"
        // The child order is the encrypted element, the fallback body, the storage hint, then the
        // optional correction and reply markers.
        return "<message type='groupchat' to='$to' id='$mid' xmlns='jabber:client'>$encryptedElement<body>$body</body><store xmlns='urn:xmpp:hints'/>$replaceXml${if (!replyToId.isNullOrBlank()) "<reply to='${escapeText(replyToId)}' xmlns='urn:xmpp:reply:0'/>" else ""}</message>"    }

    // Reazioni groupchat (urn:xmpp:reactions:0)
    fun buildGroupReaction(room: String, id: String, targetMessageId: String, emojis: List<String>): String {
        // Each emoji becomes its own reaction element; an empty list yields an empty reactions
        // element.
        val rs = emojis.joinToString("") { "<reaction>${escapeText(it)}</reaction>" }
        return "<message type='groupchat' to='${escapeText(room)}' id='${escapeText(id)}' xmlns='jabber:client'>" +
                "<reactions xmlns='urn:xmpp:reactions:0' id='${escapeText(targetMessageId)}'>$rs</reactions>" +
                "<store xmlns='urn:xmpp:hints'/></message>"
    }

    fun buildGroupMessage(room: String, body: String, id: String): String =
        "<message type='groupchat' to='${escapeText(room)}' id='${escapeText(id)}' xmlns='jabber:client'>" +
                "<body>${escapeText(body)}</body></message>"

    // Conversione ISO-8601 → epoch ms, senza java.time.
    fun isoToMillis(iso: String): Long? {
        // Reads only the leading date and time to the second. Any fraction or zone suffix after
        // that is not applied, and a string that does not start with this pattern gives null.
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})""").find(iso) ?: return null
        val y = m.groupValues[1].toInt(); val mo = m.groupValues[2].toInt(); val d = m.groupValues[3].toInt()
        val h = m.groupValues[4].toInt(); val mi = m.groupValues[5].toInt(); val s = m.groupValues[6].toInt()
        // Giorni dall'epoch (algoritmo days-from-civil)
        val y2 = if (mo <= 2) y - 1 else y
        // Years are counted from March, so January and February belong to the previous year. The
        // subtraction makes the division round down for negative years.
        val era = (if (y2 >= 0) y2 else y2 - 399) / 400
        val yoe = y2 - era * 400
        val doy = (153 * (mo + (if (mo > 2) -3 else 9)) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // Worked for 1970-01-01T00:00:00: y2=1969, era=4, yoe=369, doy=306, doe=135080, so
        // days=584388+135080-719468=0.
        val days = era.toLong() * 146097 + doe - 719468
        val secs = days * 86400 + h * 3600 + mi * 60 + s
        // Seconds are converted to milliseconds, so the date is read as UTC.
        return secs * 1000
    }
}
