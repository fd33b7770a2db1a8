/*
 * Start-of-message payload; only message_id is required, and role falls back to ROLE_ASSISTANT.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageStartPayload(
    @SerialName("message_id") val messageId: String,
    val role: String = ROLE_ASSISTANT,
)
