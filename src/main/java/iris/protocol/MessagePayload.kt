/*
 * Holds one serializable chat message with its text and optional metadata and media.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only message_id, role and text must be present when decoding; other missing keys become null or
 * an empty list.
 */
@Serializable
data class MessagePayload(
    @SerialName("message_id") val messageId: String,
    val role: String,
    val text: String,
    val reasoning: String? = null,
    @SerialName("reply_to") val replyTo: String? = null,
    val model: String? = null,
    val tokens: Int? = null,
    val runtime: RuntimeMeta? = null,
    val ts: Long? = null,
    val media: List<MediaRef> = emptyList(),
)
