/*
 * Saves each emitted map of lane keys to chat items into the controller's chat database.
 */
package iris.state

import iris.data.ChatItem
import kotlinx.coroutines.flow.FlowCollector

internal class LanesCollector(
    private val controller: IrisController,
) : FlowCollector<Map<String, List<ChatItem>>> {
    override suspend fun emit(value: Map<String, List<ChatItem>>) {
        controller.chatDb.saveLanes(value)
    }
}
