/*
 * Serializable list of slash commands; a missing commands field decodes as empty.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class CommandsCatalogPayload(
    val commands: List<SlashCommand> = emptyList(),
)
