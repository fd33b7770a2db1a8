/*
 * Holds one search hit for kotlinx serialization, with snake_case keys for the message, chat and
 * thread ids.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only thread_id may be missing when decoding, and it becomes null; every other field must be
 * present.
 */
@Serializable
data class SearchHit(
    @SerialName("message_id") val messageId: String,
    @SerialName("chat_id") val chatId: String,
    @SerialName("thread_id") val threadId: String? = null,
    val role: String,
    val snippet: String,
    val ts: Long,
)
