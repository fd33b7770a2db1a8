package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload of a `read.receipt` frame, naming the [messageId] being acknowledged.
 */
@Serializable
data class ReadReceiptPayload(
    @SerialName("message_id") val messageId: String,
)
