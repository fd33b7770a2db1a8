/*
 * Holds a kotlinx-serializable payload of server capabilities, sync cursors, channels and a device
 * token.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as zero cursors, empty lists or an empty
 * token.
 */
@Serializable
data class HelloAckPayload(
    @SerialName("server_caps") val serverCaps: ServerCaps = ServerCaps(),
    @SerialName("sync_cursor") val syncCursor: Long = 0,
    val channels: List<ChannelInfo> = emptyList(),
    @SerialName("last_pushed_cursor") val lastPushedCursor: Long = 0,
    @SerialName("device_token") val deviceToken: String = "",
)
