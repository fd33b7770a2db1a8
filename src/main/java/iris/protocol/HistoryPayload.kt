package iris.protocol

import kotlinx.serialization.Serializable

/** A history page: the lane's messages, oldest first. */
@Serializable
data class HistoryPayload(
    val messages: List<HistoryMessage> = emptyList(),
)
