/*
 * Marks messages delivered as the client reports delivery receipts; suspends for as long as that
 * flow keeps emitting.
 */
package im.bridge.database

import im.bridge.network.xmpp.XmppClient

suspend fun kotlinx.coroutines.CoroutineScope.attachDeliveryReceipts(
    client: XmppClient,
    repository: ChatRepository
) {
    client.deliveryReceipts.collect(
        collector = DeliveryReceiptCollector(repository),
    )
}
