/*
 * Serializable list of deleted message IDs; a missing message_ids field decodes as empty.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageDeletedPayload(
    @SerialName("message_ids") val messageIds: List<String> = emptyList(),
)
