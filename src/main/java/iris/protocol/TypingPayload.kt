package iris.protocol

import kotlinx.serialization.Serializable

/** The agent's working indicator. */
@Serializable
data class TypingPayload(
    val on: Boolean = false,
)
