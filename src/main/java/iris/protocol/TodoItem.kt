/*
 * Serializable record of three non-null strings, with status as free text.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TodoItem(
    val id: String,
    val content: String,
    val status: String,
)
