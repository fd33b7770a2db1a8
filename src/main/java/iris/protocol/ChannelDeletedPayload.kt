/*
 * Serializable payload whose single field, chatId, is serialized as chat_id.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelDeletedPayload(@SerialName("chat_id") val chatId: String)
