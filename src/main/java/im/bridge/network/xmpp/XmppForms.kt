package im.bridge.network.xmpp

import im.bridge.currentTimeMillis
import im.bridge.database.ChatForm
import im.bridge.database.FormField
import im.bridge.database.QuickReply

/**
 * Interactive bot content:
 * - XEP-0004 choice data forms (<x xmlns='jabber:x:data' type='form'>) rendered as
 *   quick-reply buttons.
 * - XEP-0394 message markup ► Markdown (**bold**, *italic*, ~~strike~~, ```code```,
 *   > quote, - list) for inbound messages.
 * - XEP-0050 Ad-Hoc Commands: disco#items discovery of a bot's command nodes, executing,
 *   answering and cancelling them.
 */
object XmppForms {
  const val COMMANDS_NODE = "http://jabber.org/protocol/commands"

  // Option value marking a free-text "other" choice on single/multi choice forms.
  const val OTHER_VALUE = "__other__"

  /** A disco command node and its (node, name) command list. */
  class BotCommands(val node: String, val commands: List<Pair<String, String>>)

  /**
   * A standard XEP-0004 data form (`jabber:x:data`): the first list field's options as quick
   * replies, plus the hidden fields to echo back on submit.
   */
  class ParsedForm(val form: ChatForm, val options: List<QuickReply>)

  fun parseDataForm(xml: String): ParsedForm? {
    val open = Regex("<x\\b[^>]*jabber:x:data[^>]*>").find(xml) ?: return null
    /**
     * Self-closing forms and any type other than form (result, submit) are rejected.
     */
    if (open.value.endsWith("/>") || !Regex("type=['\"]form['\"]").containsMatchIn(open.value)) return null
    val end = xml.indexOf("</x>", open.range.last)
    if (end < 0) return null
    /**
     * The body is the text between the opening tag and the first "</x>" after it.
     */
    return parseFormBody(xml.substring(open.range.last + 1, end))
  }

  private fun parseFormBody(inner: String): ParsedForm? {
    val title = Regex("<title>([\\s\\S]*?)</title>").find(inner)
      ?.let { XmppXmlCodec.unescapeXml(it.groupValues[1].trim()) }.orEmpty()
    val hidden = ArrayList<FormField>()
    val options = ArrayList<QuickReply>()
    var freeText = false
    var submitVariable: String? = null
    for (m in FIELD.findAll(inner)) {
      val attrs = m.groupValues[1]
      val body = m.groupValues[2]
      val variable = attr(attrs, "var") ?: continue
      // With no type attribute a field counts as text-single, which is ignored.
      val type = attr(attrs, "type") ?: "text-single"
      when (type) {
        "hidden" -> hidden += FormField(variable, firstValue(body))
        "list-single", "list-multi" -> if (submitVariable == null) {
          // Only the first choice field becomes buttons; a blank label falls back to the value.
          for (o in OPTION.findAll(body)) {
            val value = firstValue(o.groupValues[2])
            val label = attr(o.groupValues[1], "label").orEmpty().ifBlank { value }
            when {
              // The "other" value always becomes this fixed button and turns on free-text input.
              value == OTHER_VALUE -> { options += QuickReply("✏️ Свой вариант…", OTHER_VALUE); freeText = true }
              // Options with an empty value are dropped.
              value.isNotEmpty() -> options += QuickReply(label, value)
            }
          }
          // This is set even if no option survived, so later list fields are never used and the
          // form is then rejected by the check below.
          submitVariable = variable
        }
      }
    }
    if (submitVariable == null || options.isEmpty()) return null
    // At most 20 buttons are kept.
    return ParsedForm(ChatForm(submitVariable, hidden, title, freeText), options.take(20))
  }

  /**
   * Strips the plain numbered fallback list a server embeds into <body> for a choice question
   * ("1. ...\n2. ..."), since the choices are shown as buttons. Drops the `Reply with the number…`
   * hint and only those numbered lines that match a known button label or an "other" entry, so
   * unrelated content survives.
   */
  fun stripFormFallback(body: String, options: List<QuickReply>): String {
    val labels = options.mapTo(HashSet()) { it.label.trim().lowercase() }
    // Matches one or two digits followed by "." or ")", then the text.
    val numbered = Regex("^\\d{1,2}[.)]\\s+(.+)$")
    val lines = body.lines()
    val kept = ArrayList<String>(lines.size)
    for (line in lines) {
      val t = line.trim()
      if (t.startsWith("Reply with the number", ignoreCase = true)) continue
      val drop = numbered.matchEntire(t)?.let { m ->
        val c = m.groupValues[1].trim().lowercase()
        c in labels || c.startsWith("other") || c.startsWith("свой")
      } ?: false
      if (!drop) kept += line
    }
    // Dropping lines can leave runs of blank lines; three or more newlines collapse to one blank
    // line.
    return kept.joinToString("\n").replace(Regex("\n{3,}"), "\n\n").trim()
  }

  /** XEP-0004 submit of [fields] as a chat message to the bare JID of [toJid]. */
  fun buildDataFormSubmit(toJid: String, id: String, fields: List<FormField>): String {
    // Cuts off the resource; a JID without "/" is kept whole.
    val to = toJid.substringBefore("/")
    val submitted = fields.joinToString("") {
      "<field var='${XmppXmlCodec.escapeXml(it.name)}'><value>${XmppXmlCodec.escapeXml(it.value)}</value></field>"
    }
    return "<message type='chat' id='${XmppXmlCodec.escapeXml(id)}' to='${XmppXmlCodec.escapeXml(to)}' xmlns='jabber:client'>" +
      "<x xmlns='jabber:x:data' type='submit'>$submitted</x></message>"
  }

  // --- XEP-0394 inbound rendering -------------------------------------------------------

  private class Ins(val pos: Int, val kind: Int, val tie: Int, val text: String)

  fun markupToMarkdown(body: String, xml: String): String {
    val item = Regex("<markup\\b[^>]*urn:xmpp:markup:0[^>]*>([\\s\\S]*?)</markup>").find(xml) ?: return body
    val markup = item.groupValues[1]
    /**
     * An empty body is returned unchanged even when markup is present.
     */
    if (body.isEmpty()) return body
    // Markup start/end are CODE POINT offsets; convert to UTF-16 indices so spans after
    // surrogate pairs don't drift.
    val codePoints = IntArray(body.length + 2); var cpn = 0; var ix = 0
    /**
     * Maps code point index to UTF-16 index. For "😀ab" this gives [0, 2, 3] and then codePoints[3]
     * = 3. A lone high surrogate at the end counts as one unit.
     */
    while (ix < body.length) { codePoints[cpn++] = ix; ix += if (body[ix].isHighSurrogate() && ix + 1 < body.length) 2 else 1 }
    codePoints[cpn] = body.length
    /**
     * Out-of-range offsets are clamped, so an end past the text maps to body.length.
     */
    fun idx(i: Int) = codePoints[i.coerceIn(0, cpn)]
    val ins = ArrayList<Ins>()
    // TIE-BREAK ORDER matters for nested markup: at a shared position a CLOSER (kind 0) is
    // emitted before an OPENER (kind 1), and among closers the innermost span closes first.
    for (m in SPAN.findAll(markup)) {
      val start = num(m.groupValues[1], "start") ?: continue
      val end = num(m.groupValues[1], "end") ?: continue
      val s = idx(start); val e = idx(end)
      if (e <= s) continue
      val order = ArrayList<String>()
      val inner = m.groupValues[2]
      if (inner.contains("<strong")) order += "**"
      if (inner.contains("<emphasis")) order += "*"
      if (inner.contains("<deleted")) order += "~~"
      if (inner.contains("<code")) order += "`"
      order.forEachIndexed { i, d ->
        ins += Ins(s, 1, -e * 8 + i, d)
        ins += Ins(e, 0, -s * 8 - i, d)
      }
    }
    for (m in BCODE.findAll(markup)) {
      val start = num(m.groupValues[1], "start") ?: continue
      val end = num(m.groupValues[1], "end") ?: continue
      val s = idx(start); val e = idx(end)
      if (e <= s) continue
      // The body may already contain literal ``` fences: skip spans that start with a fence or
      // follow a fence opener line, and add newlines around the fences only when mid-line.
      // The end offset is exclusive.
      val isFence = { text: String -> text.trimStart().startsWith("```") }
      // A span that already starts with a fence, or that comes right after a fence line, is left
      // as is.
      if (isFence(body.substring(s, e))) continue
      val before = body.substring(0, s).trimEnd()
      if (before.lines().lastOrNull()?.trim()?.startsWith("```") == true) continue
      val open = (if (s > 0 && body[s - 1] != '\n') "\n```\n" else "```\n")
      // Adds a newline before the closing fence only when the span doesn't end at a line break,
      // and one after it only when text follows on the same line.
      val close = (if (e > 0 && body[e - 1] != '\n') "\n```" else "```") + (if (e < body.length && body[e] != '\n') "\n" else "")
      ins += Ins(s, 1, -e * 8, open)
      ins += Ins(e, 0, -s * 8, close)
    }
    for (m in BQUOTE.findAll(markup)) {
      val start = num(m.groupValues[1], "start") ?: continue
      val end = num(m.groupValues[1], "end") ?: continue
      // Prefix "> " at the start of every line within the span. The end offset is exclusive, so
      // a trailing newline at the very end of the span does not start another quoted line.
      val s = idx(start); val e = idx(end) - 1
      if (e + 1 > s) {
        ins += Ins(s, 1, Int.MIN_VALUE + 100, "> ")
        var i = s
        while (i < e) { if (body[i] == '\n') ins += Ins(i + 1, 1, Int.MIN_VALUE + 100, "> "); i++ }
      }
    }
    for (m in LIST.findAll(markup)) {
      for (li in LI.findAll(m.groupValues[2])) {
        val start = num(li.groupValues[1], "start") ?: continue
        ins += Ins(idx(start), 1, Int.MIN_VALUE + 50, "- ")
      }
    }
    if (ins.isEmpty()) return body
    /**
     * Sorts by position, then closers (kind 0) before openers, then tie. Quote ("> ") and list
     * ("- ") openers have the lowest ties, so at one position they come before span and code
     * openers (a line's prefix before its first span), with "- " before "> ".
     */
    val sorted = ins.sortedWith(compareBy({ it.pos }, { it.kind }, { it.tie }))
    val out = StringBuilder()
    var prev = 0
    for (i in sorted) {
      // Each insertion is placed at its original body offset, so the pieces come out in sorted
      // position order.
      out.append(body, prev, i.pos); out.append(i.text); prev = i.pos
    }
    out.append(body, prev, body.length)
    return out.toString()
  }

  // --- XEP-0050 Ad-Hoc Commands ---------------------------------------------------------

  fun newId(prefix: String) = "${prefix}_${currentTimeMillis()}_${(100..999).random()}"

  /** XEP-0030 disco#items IQ.get. A non-null [node] queries that node's own items; null
   *  queries the entity's root items. */
  fun buildDiscoItems(id: String, to: String, node: String? = null): String {
    val nodeAttr = if (node != null) " node='${XmppXmlCodec.escapeXml(node)}'" else ""
    return "<iq type='get' id='${XmppXmlCodec.escapeXml(id)}' to='${XmppXmlCodec.escapeXml(to)}' xmlns='jabber:client'>" +
      "<query xmlns='http://jabber.org/protocol/disco#items'$nodeAttr/></iq>"
  }

  /** node attribute + visible name of every <item> in a disco#items result. */
  fun parseDiscoNodes(xml: String): List<Pair<String, String>> {
    // Anything that is not a result IQ yields no nodes.
    if (!(xml.contains("type='result'") || xml.contains("type=\"result\""))) return emptyList()
    return Regex("<item\\b([^>]*?)/?>").findAll(xml).mapNotNull { m ->
      val node = attr(m.groupValues[1], "node") ?: return@mapNotNull null
      node to (attr(m.groupValues[1], "name") ?: node)
    }.toList()
  }

  fun buildCommandExecute(id: String, to: String, node: String): String =
    "<iq type='set' id='${XmppXmlCodec.escapeXml(id)}' to='${XmppXmlCodec.escapeXml(to)}' xmlns='jabber:client'>" +
      "<command xmlns='$COMMANDS_NODE' node='${XmppXmlCodec.escapeXml(node)}' action='execute'/></iq>"

  fun buildCommandCancel(id: String, to: String, node: String, sessionId: String): String =
    "<iq type='set' id='${XmppXmlCodec.escapeXml(id)}' to='${XmppXmlCodec.escapeXml(to)}' xmlns='jabber:client'>" +
      "<command xmlns='$COMMANDS_NODE' node='${XmppXmlCodec.escapeXml(node)}' sessionid='${XmppXmlCodec.escapeXml(sessionId)}' action='cancel'/></iq>"

  /** Answer an executing command's data form by completing the session with `field = value`,
   *  reusing the bot's own sessionid and field name. */
  fun buildCommandSubmit(id: String, to: String, node: String, sessionId: String, fieldVar: String, value: String): String =
    "<iq type='set' id='${XmppXmlCodec.escapeXml(id)}' to='${XmppXmlCodec.escapeXml(to)}' xmlns='jabber:client'>" +
      "<command xmlns='$COMMANDS_NODE' node='${XmppXmlCodec.escapeXml(node)}' sessionid='${XmppXmlCodec.escapeXml(sessionId)}' action='complete'>" +
      "<x xmlns='jabber:x:data' type='submit'><field var='${XmppXmlCodec.escapeXml(fieldVar)}'><value>${XmppXmlCodec.escapeXml(value)}</value></field></x>" +
      "</command></iq>"

  /**
   * Reads sessionid from the first <command> tag only.
   */
  fun commandSessionId(xml: String): String? =
    Regex("<command\\b[^>]*>").find(xml)?.value?.let { attr(it, "sessionid") }

  /** A confirmation/menu step as (selector-field-var, list of (value, label) options). */
  fun parseCommandOptions(xml: String): Pair<String, List<Pair<String, String>>>? {
    val open = Regex("<x\\b[^>]*jabber:x:data[^>]*>").find(xml) ?: return null
    val end = xml.indexOf("</x>", open.range.last)
    if (end < 0) return null
    for (m in FIELD.findAll(xml.substring(open.range.last + 1, end))) {
      val v = attr(m.groupValues[1], "var") ?: continue
      val type = attr(m.groupValues[1], "type").orEmpty()
      if (type == "list-single") {
        val opts = OPTION.findAll(m.groupValues[2]).mapNotNull { o ->
          val value = firstValue(o.groupValues[2]); if (value.isEmpty()) null else value to (attr(o.groupValues[1], "label") ?: value)
        }.toList()
        // Returns the first list-single field that has at least one non-empty option.
        if (opts.isNotEmpty()) return v to opts
      }
    }
    return null
  }

  /** Human-readable command outcome: <note> texts or the data form's non-hidden field values. */
  fun parseCommandResult(xml: String): String? {
    val notes = Regex("<note\\b[^>]*>([\\s\\S]*?)</note>").findAll(xml).map { XmppXmlCodec.unescapeXml(it.groupValues[1].trim()) }.toList()
    // Notes take precedence over the form. If every note is blank the result is null, without
    // looking at the form.
    if (notes.isNotEmpty()) return notes.joinToString("\n\n").ifBlank { null }
    val open = Regex("<x\\b[^>]*jabber:x:data[^>]*>").find(xml) ?: return null
    val end = xml.indexOf("</x>", open.range.last)
    if (end < 0) return null
    val vals = FIELD.findAll(xml.substring(open.range.last + 1, end)).mapNotNull { m ->
      if (attr(m.groupValues[1], "type").orEmpty() == "hidden") null else firstValue(m.groupValues[2]).ifBlank { null }
    }.toList()
    return vals.takeIf { it.isNotEmpty() }?.joinToString("\n\n")
  }

  // --- shared regex / helpers ----------------------------------------------------------

  private val FIELD = Regex("<field\\b([^>]*?)(?:/>|>([\\s\\S]*?)</field>)")
  private val OPTION = Regex("<option\\b([^>]*?)(?:/>|>([\\s\\S]*?)</option>)")
  private val VALUE = Regex("<value>([\\s\\S]*?)</value>")
  private val SPAN = Regex("<span\\b([^>]*)>([\\s\\S]*?)</span>")
  private val BCODE = Regex("<bcode\\b([^>]*?)/?>")
  private val BQUOTE = Regex("<bquote\\b([^>]*?)/?>")
  private val LIST = Regex("<list\\b([^>]*)>([\\s\\S]*?)</list>")
  private val LI = Regex("<li\\b([^>]*?)/?>")

  /**
   * Reads only the first <value>, trimmed and unescaped, or "" when there is none.
   */
  private fun firstValue(inner: String): String =
    VALUE.find(inner)?.let { XmppXmlCodec.unescapeXml(it.groupValues[1].trim()) }.orEmpty()

  /**
   * The name must follow the start or whitespace, so "var" does not match inside a longer
   * attribute name; values cannot contain either quote character.
   */
  private fun attr(attrs: String, name: String): String? =
    Regex("(?:^|\\s)$name=['\"]([^'\"]*)['\"]").find(attrs)?.let { XmppXmlCodec.unescapeXml(it.groupValues[1]) }

  private fun num(attrs: String, name: String): Int? = attr(attrs, name)?.toIntOrNull()
}
