/*
 * Renders one chat list row, chosen by index: a day separator, a system message, a message bubble,
 * a tool card or a picker card. The list, the controller and the shared state holders come in
 * through the constructor, and `invoke` is called once per row. Selection mode, selected ids, the
 * toast and the delete-confirm flags are MutableState objects that the remembered actions receive.
 * Reading `.value` during composition makes each row recompose when a setting or the selection
 * changes.
 */
package iris.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import iris.data.MessageItem
import iris.data.PickerItem
import iris.data.ToolItem
import iris.state.IrisController
import iris.state.ToolDetail

/** The content composable for one LazyColumn item (invoked by `items`). */
internal class ChatItemContent(
    private val items: List<ChatRow>,
    private val bubbleMaxWidth: Float,
    private val controller: IrisController,
    private val clipboard: ClipboardManager,
    private val reasoningAutoCollapse: State<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val toastMessage: MutableState<String?>,
    private val deleteConfirmFromMenu: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val runtimeFooterEnabled: State<Boolean>,
    private val runtimeFooterFields: State<List<String>>,
    private val streamSmoothness: State<Float>,
    private val toolDetail: State<ToolDetail>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must come from the same `items` list, or the lookup throws
        // IndexOutOfBoundsException.
        when (val row = items[index]) {
            is ChatRow.Day -> DaySeparator(row.label)
            is ChatRow.Item -> when (val item = row.item) {
                is MessageItem -> if (item.isSystem) {
                    SystemMessage(item)
                } else {
                    // Streaming or pending messages take no part in selection, copy or delete.
                    val selectable = !item.streaming && !item.pending
                    // Reading the setting here, not inside the bubble, ties this row's
                    // recomposition to changes in it.
                    val reasoningCollapsed = reasoningAutoCollapse.value
                    // Keyed on controller and item, so the lambda is rebuilt only when either
                    // changes and keeps the same identity across recompositions.
                    val onRetry = remember(controller, item) { retrySendAction(controller, item) }
                    // A streaming or pending bubble stays out of selection mode even while
                    // selection mode is on for the rest of the list.
                    val isSelectionMode = selectionMode.value && selectable
                    // An id still in the set shows as unselected if its message is streaming or
                    // pending again.
                    val isSelected = selectable && item.id in selectedIds.value
                    val onSelect = remember(selectable, item) { toggleSelectAction(selectable, item, selectedIds, selectionMode) }
                    val onLongPress = remember(selectable, item) { toggleSelectIfSelectingAction(selectable, item, selectionMode, selectedIds) }
                    // A non-selectable message gets null here, so the bubble receives no copy
                    // action.
                    val onCopy = if (selectable) remember(clipboard, item) { copyTextAction(item, clipboard, toastMessage) } else null
                    val onDelete = if (selectable) remember(item) { deleteSelectedAction(item, selectedIds, deleteConfirmFromMenu, showDeleteConfirm) } else null
                    val onMenu = if (selectable) remember(item) { enterSelectionAction(item, selectionMode, selectedIds) } else null
                    MessageBubble(
                        item, bubbleMaxWidth, reasoningCollapsed, onRetry,
                        isSelectionMode = isSelectionMode, isSelected = isSelected, onSelect = onSelect,
                        onLongPress = onLongPress, onCopy = onCopy, onDelete = onDelete, onMenu = onMenu,
                        runtimeFooterEnabled = runtimeFooterEnabled.value,
                        runtimeFooterFields = runtimeFooterFields.value,
                        streamSmoothness = streamSmoothness.value,
                    )
                }
                is ToolItem -> if (toolDetail.value != ToolDetail.NOTHING) ToolCard(item, toolDetail.value)
                is PickerItem -> {
                    // Rebuilt only when the controller or picker item changes, like the message
                    // callbacks above.
                    val onPick = remember(controller, item) { pickerAction(controller, item) }
                    PickerCard(item, onPick)
                }
            }
        }
    }
}
