/*
 * Serializable payload holding one required Boolean, on, so decoding fails if that field is
 * absent.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChannelFavoritePayload(val on: Boolean)
