package im.bridge.network.xmpp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmppXmlCodecTest {
    /** A quoted line that begins with a bold span is rendered as a quote holding the bold word. */
    @Test
    fun markupQuoteComesBeforeTheSpanItHolds() {
        val xml = "<message from='bot@localhost' id='m1' type='chat'><body>Важно сегодня\nвторая</body>" +
            "<markup xmlns='urn:xmpp:markup:0'><bquote start='0' end='20'/><span start='0' end='5'><strong/></span></markup></message>"
        assertEquals("> **Важно** сегодня\n> вторая", XmppXmlCodec.parseIncomingMessage(xml)!!.body)
    }

    /** A contact without groups followed by one with a group: both are on the roster. */
    @Test
    fun rosterKeepsTheContactAfterASelfClosingItem() {
        val xml = "<iq type='result' id='r1'><query xmlns='jabber:iq:roster'>" +
            "<item jid='alice@localhost' subscription='both'/>" +
            "<item jid='bob@localhost' name='Bob' subscription='to'><group>Друзья</group></item></query></iq>"
        assertEquals(
            listOf(XmppContact("alice@localhost", "Alice", "both"), XmppContact("bob@localhost", "Bob", "to")),
            XmppXmlCodec.parseRosterItems(xml),
        )
    }
}
