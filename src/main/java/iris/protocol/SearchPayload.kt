package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A search query within [scope] ("chat", "thread" or "all"). */
@Serializable
data class SearchPayload(
    val query: String,
    val scope: String = "all",
    @SerialName("chat_id") val chatId: String? = null,
    @SerialName("thread_id") val threadId: String? = null,
)
