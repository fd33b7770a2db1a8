package iris.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only index and name are required; omitted optional fields decode as null.
 */
@Serializable
data class ToolStartPayload(
    val index: Int,
    val name: String,
    val preview: String? = null,
    // Structured tool arguments as JSON. Optional.
    val args: JsonElement? = null,
    // Tool emoji. Optional.
    val emoji: String? = null,
)
