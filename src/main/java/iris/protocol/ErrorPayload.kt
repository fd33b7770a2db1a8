package iris.protocol

import kotlinx.serialization.Serializable

/**
 * Payload describing an error by its code and message.
 */
@Serializable
public data class ErrorPayload(
    val code: String,
    val message: String,
)
