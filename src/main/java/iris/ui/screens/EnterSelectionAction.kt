package iris.ui.screens

import androidx.compose.runtime.MutableState
import iris.data.ChatItem
import iris.data.MessageItem

internal class EnterSelectionAction(
    private val item: ChatItem,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    /**
     * Starts selection with this message's id; item must be a MessageItem.
     */
    override fun invoke() = enterSelection(selectionMode, selectedIds, (item as MessageItem).id)
}
