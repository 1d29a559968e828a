package im.bridge.database

import im.bridge.network.xmpp.XmppClient

/**
 * Submit a form choice answer back to the remote by appending the user's
 * pick to the form's hidden fields. Marks the local message as SENT or
 * FAILED depending on the send result.
 */
suspend fun ChatRepository.submitFormChoice(
    client: XmppClient,
    toJid: String,
    form: ChatForm,
    answer: String,
    localId: String,
) {
    // The hidden fields are sent back with the pick added last, keyed by the form's answerVar.
    val fields = form.hidden + FormField(form.answerVar, answer)
    val success = client.sendDataFormSubmit(toJid, fields)
    // A false send result marks the message FAILED; nothing here retries it.
    updateMessageDeliveryStatusById(
        localId,
        if (success) MessageDeliveryStatus.SENT else MessageDeliveryStatus.FAILED,
    )
}
