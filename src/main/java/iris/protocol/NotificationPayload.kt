/*
 * Carries one notification through kotlinx serialization.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Chat, thread and ts default to null if missing; the two ids use snake_case keys.
 */
@Serializable
data class NotificationPayload(
    val kind: String,
    val title: String,
    val body: String,
    @SerialName("chat_id") val chatId: String? = null,
    @SerialName("thread_id") val threadId: String? = null,
    val ts: Long? = null,
)
