/*
 * Tap handler that flips one chat item's id in the selection through toggleSelect, which also gets
 * the selection-mode flag to update.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import iris.data.ChatItem

internal class ToggleSelectAction(
    private val selectable: Boolean,
    private val item: ChatItem,
    private val selectedIds: MutableState<Set<String>>,
    private val selectionMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Non-selectable items ignore the call.
        if (!selectable) return
        toggleSelect(selectedIds, selectionMode, item.id)
    }
}
