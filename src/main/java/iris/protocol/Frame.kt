package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Envelope for a JSON protocol frame. */
@Serializable
data class Frame(
    val v: Int = PROTOCOL_VERSION,
    val id: Int? = null,
    val type: String,
    @SerialName("chat_id") val chatId: String? = null,
    @SerialName("thread_id") val threadId: String? = null,
    val cursor: Long? = null,
    val payload: JsonElement = JsonObject(emptyMap()),
) {
    /** Decode [payload] into [T], or null if it doesn't match. */
    inline fun <reified T> payloadAs(): T? =
        try {
            // Re-encodes the payload as JSON text so decoding into T follows the settings of
            // IrisJson.instance.
            IrisJson.instance.decodeFromString<T>(payload.toString())
        } catch (e: Exception) {
            // Any decoding failure, such as a missing required field or a mismatched type, becomes
            // null for the caller.
            null
        }
}
