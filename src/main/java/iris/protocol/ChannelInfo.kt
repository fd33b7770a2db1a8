/*
 * Holds one chat channel's description as a serializable record, reading the snake_case keys
 * chat_id, is_default and parent_chat_id.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only chatId and name are required, so decoding still works when other keys are absent; kind then
 * becomes "channel" and parentChatId null.
 */
@Serializable
data class ChannelInfo(
    @SerialName("chat_id") val chatId: String,
    val name: String,
    val kind: String = "channel",
    @SerialName("is_default") val isDefault: Boolean = false,
    @SerialName("parent_chat_id") val parentChatId: String? = null,
    val archived: Boolean = false,
    val created: Double = 0.0,
    val auto: Boolean = false,
    val favorite: Boolean = false,
    val icon: String? = null,
    val color: String? = null,
    val automation: Boolean = false,
)
