/*
 * Holds one serializable chat message with its role, text and timestamp, plus flags and optional
 * data for delivery status, streaming progress, reasoning, model, token count, runtime details and
 * attached media.
 */
package iris.data

import iris.protocol.RuntimeMeta
import kotlinx.serialization.Serializable

/**
 * Every field after ts has a default, so decoded data that leaves those fields out still builds a
 * message.
 */
@Serializable
data class MessageItem(
    override val id: String,
    val role: String,
    val text: String,
    val ts: Long,
    val pending: Boolean = false,
    val status: MsgStatus = MsgStatus.Sent,
    val reasoning: String? = null,
    val isCommentary: Boolean = false,
    val streaming: Boolean = false,
    val model: String? = null,
    val tokens: Int? = null,
    val runtime: RuntimeMeta? = null,
    val media: List<MediaItem> = emptyList(),
    val isSystem: Boolean = false,
    /** True while a streamed reply has started but shows no text yet. */
    val thinking: Boolean = false,
) : ChatItem
