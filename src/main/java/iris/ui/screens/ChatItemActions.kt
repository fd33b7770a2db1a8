package iris.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import iris.data.ChatItem
import iris.state.IrisController

// The row callbacks ChatItemContent remembers, one factory per action class.

/** "Not delivered" tap: re-sends the message. */
internal fun retrySendAction(controller: IrisController, item: ChatItem): () -> Unit = RetrySendAction(controller, item)

/** Tap in selection mode. */
internal fun toggleSelectAction(
    selectable: Boolean, item: ChatItem, selectedIds: MutableState<Set<String>>, selectionMode: MutableState<Boolean>,
): () -> Unit = ToggleSelectAction(selectable, item, selectedIds, selectionMode)

/** Long press while selecting. */
internal fun toggleSelectIfSelectingAction(
    selectable: Boolean, item: ChatItem, selectionMode: MutableState<Boolean>, selectedIds: MutableState<Set<String>>,
): () -> Unit = ToggleSelectIfSelecting(selectable, item, selectionMode, selectedIds)

internal fun copyTextAction(item: ChatItem, clipboard: ClipboardManager, toastMessage: MutableState<String?>): () -> Unit =
    CopyTextAction(item, clipboard, toastMessage)

internal fun deleteSelectedAction(
    item: ChatItem, selectedIds: MutableState<Set<String>>,
    deleteConfirmFromMenu: MutableState<Boolean>, showDeleteConfirm: MutableState<Boolean>,
): () -> Unit = DeleteSelectedAction(item, selectedIds, deleteConfirmFromMenu, showDeleteConfirm)

/** "Select" from the row's menu, or a long press outside selection mode. */
internal fun enterSelectionAction(item: ChatItem, selectionMode: MutableState<Boolean>, selectedIds: MutableState<Set<String>>): () -> Unit =
    EnterSelectionAction(item, selectionMode, selectedIds)

internal fun pickerAction(controller: IrisController, item: ChatItem): (String) -> Unit = PickerSelectAction(controller, item)
