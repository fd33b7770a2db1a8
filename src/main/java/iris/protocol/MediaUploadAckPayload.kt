/*
 * Serializable acknowledgement pairing a success flag with the media reference, stored under key
 * media_ref.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaUploadAckPayload(
    val ok: Boolean,
    @SerialName("media_ref") val mediaRef: String,
)
