/*
 * Toggles one chat item's id in the selection via toggleSelect, but only for selectable items
 * while selection mode is already on.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import iris.data.ChatItem

internal class ToggleSelectIfSelecting(
    private val selectable: Boolean,
    private val item: ChatItem,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (!selectable || !selectionMode.value) return
        toggleSelect(selectedIds, selectionMode, item.id)
    }
}
