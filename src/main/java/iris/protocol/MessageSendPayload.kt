/*
 * Message text plus optional reply target, media references and auto-thread flag; when decoding,
 * only text is required.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageSendPayload(
    val text: String,
    @SerialName("reply_to") val replyTo: String? = null,
    @SerialName("media_refs") val mediaRefs: List<String> = emptyList(),
    @SerialName("auto_thread") val autoThread: Boolean = false,
)
