/*
 * Menu action that asks to delete one chat item: it selects only that item, marks the request as
 * coming from the menu, then opens the confirm dialog.
 */
package iris.ui.screens

import androidx.compose.runtime.MutableState
import iris.data.ChatItem

internal class DeleteSelectedAction(
    private val item: ChatItem,
    private val selectedIds: MutableState<Set<String>>,
    private val deleteConfirmFromMenu: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier selection, so only this item is pending deletion.
        selectedIds.value = setOf(item.id)
        deleteConfirmFromMenu.value = true
        showDeleteConfirm.value = true
    }
}
