/*
 * Serializable payload with two optional strings; absent icon or color fields decode to null
 * through their defaults.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChannelIconPayload(val icon: String? = null, val color: String? = null)
