/*
 * Marks the stored message named by each delivery receipt as delivered.
 */
package im.bridge.database

import im.bridge.network.xmpp.XmppDeliveryReceipt
import kotlinx.coroutines.flow.FlowCollector

class DeliveryReceiptCollector(
    private val repository: ChatRepository
) : FlowCollector<XmppDeliveryReceipt> {
    override suspend fun emit(value: XmppDeliveryReceipt) {
        // There is no catch here, so a failing update ends the collection.
        repository.updateMessageDeliveryStatusById(value.messageId, MessageDeliveryStatus.DELIVERED)
    }
}
