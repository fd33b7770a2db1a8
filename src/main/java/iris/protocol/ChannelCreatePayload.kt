/*
 * Serializable channel name, kind and optional parent chat id.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, an absent kind becomes "channel" and an absent parent becomes null.
 */
@Serializable
data class ChannelCreatePayload(
    val name: String,
    val kind: String = "channel",
    @SerialName("parent_chat_id")
    val parentChatId: String? = null,
)
