package iris.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TodoUpdatePayload(
    val todos: List<TodoItem> = emptyList()
)
