/*
 * Hands the shared selection-mode flag, the selected-id set and this item's id to enterSelection,
 * which puts the screen into selection mode.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import iris.data.ChatItem

internal class EnterSelectionAction(
    private val item: ChatItem,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    /**
     * Starts selection with this message's id.
     */
    override fun invoke() = enterSelection(selectionMode, selectedIds, item.id)
}
