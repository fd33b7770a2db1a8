/*
 * Serializable update pairing a message id, sent as message_id, with text.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageUpdatePayload(
    @SerialName("message_id") val messageId: String,
    val text: String
)
