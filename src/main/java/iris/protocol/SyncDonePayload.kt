/*
 * Serializable data holder with one Long cursor, encoded by kotlinx.serialization.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SyncDonePayload(
    val cursor: Long,
)
