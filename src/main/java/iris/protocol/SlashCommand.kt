/*
 * Serializable slash command; the serialized key args_hint maps to argsHint, and every field but
 * name may be absent.
 */
package iris.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SlashCommand(
    val name: String,
    val description: String = "",
    @SerialName("args_hint") val argsHint: String = "",
    val category: String = "",
    val aliases: List<String> = emptyList(),
)
