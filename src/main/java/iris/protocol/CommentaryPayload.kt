/*
 * Serializable commentary text paired with a message id, which serializes as message_id.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class CommentaryPayload(
    @SerialName("message_id") val messageId: String,
    val text: String,
)
