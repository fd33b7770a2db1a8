/*
 * Holds the feature flags and push settings a server reports, as a serializable data class.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the payload decode as false, "fcm" or an empty
 * string; three properties map to snake_case names.
 */
@Serializable
data class ServerCaps(
    val streaming: Boolean = false,
    val reasoning: Boolean = false,
    val tools: Boolean = false,
    val media: Boolean = false,
    val search: Boolean = false,
    @SerialName("commands_catalog") val commandsCatalog: Boolean = false,
    val push: String = "fcm",
    @SerialName("push_ntfy_server") val pushNtfyServer: String = "",
    val pickers: Boolean = false,
    @SerialName("app_version") val appVersion: String = "",
)
