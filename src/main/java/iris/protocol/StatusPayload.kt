/*
 * Serializable status message carrying a single required state string.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StatusPayload(val state: String)
