package iris.ui.screens

import iris.data.ChatItem
import iris.state.IrisController

internal class RetrySendAction(
    private val controller: IrisController,
    private val item: ChatItem
) : () -> Unit {
    /**
     * Re-sends the message with this item's id.
     */
    override fun invoke() = controller.retrySend(item.id)
}
