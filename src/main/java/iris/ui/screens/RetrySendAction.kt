package iris.ui.screens

import iris.data.ChatItem
import iris.data.MessageItem
import iris.state.IrisController

internal class RetrySendAction(
    private val controller: IrisController,
    private val item: ChatItem
) : () -> Unit {
    /**
     * Item must be a MessageItem; any other ChatItem throws ClassCastException here.
     */
    override fun invoke() = controller.retrySend((item as MessageItem).id)
}
