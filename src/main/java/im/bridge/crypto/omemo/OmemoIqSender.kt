/*
 * Sends an (id, xml) IQ and returns the reply XML or null.
 */
package im.bridge.crypto.omemo

interface OmemoIqSender {
    suspend fun sendIq(request: Pair<String, String>): String?
}
