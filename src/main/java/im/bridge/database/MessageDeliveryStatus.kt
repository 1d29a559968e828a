/*
 * Lists the fixed set of message delivery states, usable with kotlinx.serialization.
 */
package im.bridge.database

import kotlinx.serialization.Serializable

/**
 * By default kotlinx.serialization encodes each constant by its name, so renaming one changes the
 * stored or sent value.
 */
@Serializable
enum class MessageDeliveryStatus { SENDING, SENT, DELIVERED, READ, FAILED }
