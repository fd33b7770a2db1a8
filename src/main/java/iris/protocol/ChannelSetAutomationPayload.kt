/*
 * Serializable message body with a single required on/off flag that has no default.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChannelSetAutomationPayload(
    val on: Boolean
)
