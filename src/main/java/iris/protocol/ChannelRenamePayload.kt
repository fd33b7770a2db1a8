/*
 * Serializable message body with one required name; decoding fails if it is missing.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChannelRenamePayload(
    val name: String
)
