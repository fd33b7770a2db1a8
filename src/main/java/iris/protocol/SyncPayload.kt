/*
 * Holds a single Long cursor, made serializable by kotlinx.serialization.
 */
package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SyncPayload(
    val cursor: Long,
)
