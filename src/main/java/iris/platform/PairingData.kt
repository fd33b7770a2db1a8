/*
 * Serializable pairing record; each field defaults to empty or zero, so fields absent from input
 * still decode.
 */
package iris.platform

import kotlinx.serialization.Serializable

@Serializable
internal data class PairingData(
    val serverUrl: String = "",
    val token: String = "",
    val deviceId: String = "",
    val syncCursor: Long = 0,
    val fcmToken: String = "",
    val ntfyTopic: String = "",
    val ntfyServer: String = "",
)
