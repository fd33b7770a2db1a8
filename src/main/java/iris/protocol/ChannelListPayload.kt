/*
 * Serializable message body holding a list of channels; decodes to an empty list when the field is
 * absent.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChannelListPayload(
    val channels: List<ChannelInfo> = emptyList()
)
