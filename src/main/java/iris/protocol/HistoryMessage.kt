package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single message in the conversation history.
 */
@Serializable
data class HistoryMessage(
    @SerialName("message_id") val messageId: String,
    val role: String,
    val text: String,
    val reasoning: String? = null,
    val model: String? = null,
    val tokens: Int? = null,
    val runtime: RuntimeMeta? = null,
    val ts: Long? = null,
    val media: List<MediaRef>? = null,
)
