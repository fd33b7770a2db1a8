/*
 * Serializable progress record for one tool: index, name, optional note.
 */
package iris.protocol

import kotlinx.serialization.Serializable

/**
 * A missing note decodes to null.
 */
@Serializable
data class ToolProgressPayload(
    val index: Int,
    val name: String,
    val note: String? = null,
)
