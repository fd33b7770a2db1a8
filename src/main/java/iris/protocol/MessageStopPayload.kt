/*
 * Serializable record of a finished message; only the id and final text are required.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted optional keys decode as null.
 */
@Serializable
data class MessageStopPayload(
    @SerialName("message_id") val messageId: String,
    @SerialName("final_text") val finalText: String,
    val reasoning: String? = null,
    val model: String? = null,
    val tokens: Int? = null,
    val runtime: RuntimeMeta? = null,
    val ts: Long? = null
)
