/*
 * Kotlinx-serialized media metadata; media_id and message_id use snake_case keys, and message_id
 * may be absent when decoding.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaOfferPayload(
    @SerialName("media_id") val mediaId: String,
    val kind: String,
    val mime: String,
    val size: Long,
    val filename: String,
    @SerialName("message_id") val messageId: String? = null,
)
