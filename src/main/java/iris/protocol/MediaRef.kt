/*
 * Same fields as MediaOfferPayload minus message_id, serialized with kotlinx and a snake_case
 * media_id key.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaRef(
    @SerialName("media_id") val mediaId: String,
    val kind: String,
    val mime: String,
    val size: Long,
    val filename: String,
)
