/*
 * Shows the open lane of the controller's chat state with its typing line and composer, all inside
 * ChannelLayout. The lane's items go through chatRows, which adds day separators. They are then
 * reversed into a bottom-up LazyColumn, where index 0 is the newest row. A flow on the first
 * visible index keeps isAtBottom, which controls read marking and whether a new last row is
 * scrolled into view. Selection lives in selectionMode and selectedIds, reset per lane.
 * toggleSelect, enterSelection and the row actions change it; SelectionBar and the delete dialog
 * read it. copyText sets toastMessage, which clears itself two seconds later.
 */
package iris.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import iris.data.ChatItem
import iris.data.MessageItem
import iris.data.PickerItem
import iris.state.IrisController
import iris.ui.theme.IrisColors
import iris.util.formatDayLabel
import iris.util.localDayKey
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The open lane: its rows, the typing line and the composer. Selection mode swaps in a bar with
 * Copy and Delete.
 */
@Composable
fun ChatScreen(controller: IrisController) {
    val lanes by controller.chat.lanes.collectAsState()
    val lane by controller.chat.currentLane.collectAsState()
    val typing by controller.typing.collectAsState()
    // Rebuilt when either the lanes map or the open lane changes. A lane with no entry gives no
    // rows.
    val rows = remember(lanes, lane) { chatRows(lanes[lane].orEmpty()) }
    // The list runs bottom-up, newest row first, so the bottom stays put while a reply grows.
    val newestFirst = remember(rows) { rows.asReversed() }
    // A fresh list state per lane starts at index 0, so opening a lane shows its newest row.
    val listState = remember(lane) { LazyListState() }
    val clipboard = LocalClipboardManager.current
    // Selection is per lane: opening another lane starts without one.
    val selectionMode = remember(lane) { mutableStateOf(false) }
    val selectedIds = remember(lane) { mutableStateOf(emptySet<String>()) }
    // The delete-confirm flags and the toast are not keyed on the lane, unlike the selection
    // itself.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val deleteConfirmFromMenu = remember { mutableStateOf(false) }
    val toastMessage = remember { mutableStateOf<String?>(null) }
    // Starts true for each lane, which matches a fresh list state that sits at index 0.
    val isAtBottom = remember(lane) { mutableStateOf(true) }
    // A single draft for every lane: switching lanes keeps the typed text.
    val draft = remember { mutableStateOf("") }
    // Held as State objects rather than read values. Only the places that read .value recompose
    // when a setting changes.
    val toolDetail = controller.toolDetail.collectAsState()
    val reasoningAutoCollapse = controller.reasoningAutoCollapse.collectAsState()
    val runtimeFooterEnabled = controller.runtimeFooterEnabled.collectAsState()
    val runtimeFooterFields = controller.runtimeFooterFields.collectAsState()
    val streamSmoothness = controller.streamSmoothness.collectAsState()
    val showSearch = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }

    // At the bottom while the newest row is on screen.
    LaunchedEffect(listState) {
        // distinctUntilChanged emits only on a flip. Scrolling up from the newest row sends false
        // once, and coming back sends true once.
        snapshotFlow { listState.firstVisibleItemIndex == 0 }.distinctUntilChanged().collect(ChatScreenBottomCollector(isAtBottom))
    }
    // Runs again on a lane switch or a flip of isAtBottom. For example, scrolling back to the
    // newest row of the open lane reports it at the bottom and marks the lane read.
    LaunchedEffect(lane, isAtBottom.value) {
        controller.currentLaneAtBottom = isAtBottom.value
        if (isAtBottom.value) controller.markCurrentLaneRead()
    }
    // Keyed on listState, so it starts again with each lane's new list state.
    LaunchedEffect(listState, block = ScrollToBottomOnStart(listState))
    // Keyed on the last row only. Asked in composition, before the new row is measured, so a list at
    // its bottom keeps it rather than the previous newest row, and stays there for the rows after.
    val wasAtBottom = isAtBottom.value
    remember(rows.lastOrNull()?.key) { if (wasAtBottom) listState.requestScrollToItem(0) }
    // Runs after composition on the same key. It uses wasAtBottom as captured in this composition,
    // before the new row could have moved the list.
    LaunchedEffect(rows.lastOrNull()?.key) { if (wasAtBottom) ScrollToBottomOnVisible(listState).invoke(this) }

    // onOpenDrawer is null in a wide window, where the rail is always shown.
    ChannelLayout(controller) { onOpenDrawer -> Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // While selecting, the selection bar takes the top bar's place, so search and settings
            // are not reachable from it.
            if (selectionMode.value) {
                SelectionBar(controller, rows, selectionMode, selectedIds, clipboard, toastMessage, showDeleteConfirm)
            } else {
                ChatTopBar(controller, onOpenDrawer, { showSearch.value = true }, { showSettings.value = true })
            }
            TodoList(controller)
            // Gives the row content the list area's width. The row content receives 80% of it as a
            // number: a 600 dp area gives 480f.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // The state holders are passed, not their values, so only the rows that read a changed
                // value recompose.
                val content = remember(newestFirst, maxWidth, selectionMode, selectedIds) {
                    // The keys include the State holders, which are the same objects for the whole
                    // lane. The content is rebuilt on new rows, a width change or a lane switch,
                    // not when the selection's value changes.
                    ChatItemContent(
                        newestFirst, maxWidth.value * 0.8f, controller, clipboard, reasoningAutoCollapse, selectionMode,
                        selectedIds, toastMessage, deleteConfirmFromMenu, showDeleteConfirm, runtimeFooterEnabled,
                        runtimeFooterFields, streamSmoothness, toolDetail,
                    )
                }
                // With reverseLayout, index 0 (the newest row) is drawn at the bottom, and the 12
                // dp padding is kept around all rows.
                LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(12.dp), reverseLayout = true) {
                    items(
                        newestFirst.size,
                        key = ItemKeyAt({ (it as ChatRow).key }, newestFirst),
                        contentType = ItemContentTypeAt(NullContentType, newestFirst),
                        itemContent = { content(this, it) },
                    )
                }
                // Drawn after the list inside the same box, so the banners overlay the top of the
                // messages.
                BannerStack(controller, Modifier.align(Alignment.TopCenter))
            }
            // Sits between the list and the composer and appears only while the controller's
            // typing flag is set.
            if (typing) {
                Text("typing…", Modifier.padding(horizontal = 16.dp), color = IrisColors.textMuted,
                    style = MaterialTheme.typography.bodySmall)
            }
            AttachmentChips(controller)
            SlashCommandList(controller, draft)
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                AttachButton(controller)
                // Each tap moves the controller to the next tool-detail level. The content
                // description names the current level in lowercase.
                IconButton(onClick = { controller.cycleToolDetail() }) {
                    Icon(Icons.Filled.Build, "Tool detail: ${toolDetail.value.name.lowercase()}", tint = IrisColors.textMuted)
                }
                // Grows up to six lines, then scrolls inside the field.
                OutlinedTextField(
                    draft.value, { draft.value = it }, Modifier.weight(1f),
                    placeholder = { Text("Message") }, maxLines = 6,
                )
                // The draft is cleared as soon as it is handed to send. The attachments are read
                // from the controller's state at the moment of the tap.
                IconButton(onClick = {
                    controller.send(draft.value, controller.attachments.value)
                    draft.value = ""
                }) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = IrisColors.primary) }
            }
        }
        // Setting the same text while it is already shown changes no state, so the timer is not
        // restarted. A second "Copied" inside two seconds still disappears at the first one's
        // deadline.
        toastMessage.value?.let { message ->
            val alpha = remember(message) { Animatable(0f) }
            LaunchedEffect(alpha, block = AnimateAlphaIn(alpha))
            LaunchedEffect(message) {
                delay(2000)
                toastMessage.value = null
            }
            // Placed 88 dp above the bottom so that it floats over the composer row.
            Surface(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp).alpha(alpha.value),
                shape = RoundedCornerShape(16.dp), color = IrisColors.chip,
            ) { Text(message, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = IrisColors.textBright) }
        }
    } }

    // Composed after ChannelLayout, so these overlays are drawn above the chat and the rail.
    if (showSettings.value) SettingsPanel(controller) { showSettings.value = false }
    if (showSearch.value) SearchOverlay(controller) { showSearch.value = false }
    if (showDeleteConfirm.value) {
        // Cancel, dismiss and a confirmed delete all end here, and it always resets both flags.
        val close = {
            // A delete from one row's menu replaced the selection with that row; cancelling drops it.
            if (deleteConfirmFromMenu.value) selectedIds.value = emptySet()
            showDeleteConfirm.value = false
            deleteConfirmFromMenu.value = false
        }
        // The count comes from selectedIds at the time it is shown: one id gives "Delete
        // message?", three give "Delete 3 messages?". Confirming deletes those ids, leaves
        // selection mode and clears the set before close runs.
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (selectedIds.value.size == 1) "Delete message?" else "Delete ${selectedIds.value.size} messages?") },
            confirmButton = {
                TextButton(onClick = {
                    controller.deleteMessages(selectedIds.value.toList())
                    selectionMode.value = false
                    selectedIds.value = emptySet()
                    close()
                }) { Text("Delete", color = IrisColors.statusRed) }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
        )
    }
}

/**
 * The top bar while selecting: cancel, the selected count, Copy and Delete.
 */
@Composable
private fun SelectionBar(
    controller: IrisController,
    rows: List<ChatRow>,
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    clipboard: ClipboardManager,
    toastMessage: MutableState<String?>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    Surface(color = IrisColors.panel) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Cancelling clears the ids as well, so the next selection starts from nothing.
            IconButton(onClick = {
                selectionMode.value = false
                selectedIds.value = emptySet()
            }) { Icon(Icons.Filled.Close, "Cancel selection", tint = IrisColors.textSecondary) }
            Text("${selectedIds.value.size} selected", Modifier.weight(1f), color = IrisColors.textBright)
            // Only selected MessageItem rows give text, and other selected rows are skipped. Two
            // messages "a" and "b" copy as "a\n\nb". With none selected, an empty string is copied
            // and the toast still shows.
            IconButton(onClick = {
                // Copied in the order the rows are shown.
                val text = rows.mapNotNull { ((it as? ChatRow.Item)?.item as? MessageItem)?.takeIf { m -> m.id in selectedIds.value }?.text }
                copyText(clipboard, toastMessage, text.joinToString("\n\n"))
            }) { Icon(Icons.Filled.ContentCopy, "Copy", tint = IrisColors.textSecondary) }
            // Only raises the flag. ChatScreen's dialog does the deletion, and the button is
            // disabled while nothing is selected.
            IconButton(onClick = { showDeleteConfirm.value = true }, enabled = selectedIds.value.isNotEmpty()) {
                Icon(Icons.Filled.Delete, "Delete", tint = IrisColors.statusRed)
            }
        }
    }
}

/** A day separator before the first dated item of each local day. */
private fun chatRows(items: List<ChatItem>): List<ChatRow> {
    // Eight extra slots are reserved for separators. The list grows as needed beyond that.
    val rows = ArrayList<ChatRow>(items.size + 8)
    var lastDay: String? = null
    for (item in items) {
        // Only messages and pickers carry a time. Any other item gets 0, so it never starts a day
        // and never changes lastDay.
        val ts = when (item) {
            is MessageItem -> item.ts
            is PickerItem -> item.ts
            else -> 0L
        }
        // An undated item between two messages from the same day adds no second separator, because
        // lastDay is left as it was.
        if (ts > 0L) {
            val day = localDayKey(ts)
            // Items from days A, A and B give Day(A), item, item, Day(B), item, with each label
            // made from the first item of its day.
            if (day != lastDay) rows += ChatRow.Day(day, formatDayLabel(ts))
            lastDay = day
        }
        rows += ChatRow.Item(item)
    }
    return rows
}

/** Adds or removes [id]; selection mode ends when nothing is left selected. */
internal fun toggleSelect(selectedIds: MutableState<Set<String>>, selectionMode: MutableState<Boolean>, id: String) {
    // From {a, b}, toggling b leaves {a}. Toggling a then leaves {} and ends selection mode.
    selectedIds.value = if (id in selectedIds.value) selectedIds.value - id else selectedIds.value + id
    if (selectedIds.value.isEmpty()) selectionMode.value = false
}

/**
 * Replaces any earlier selection with this one id rather than adding to it.
 */
internal fun enterSelection(selectionMode: MutableState<Boolean>, selectedIds: MutableState<Set<String>>, id: String) {
    selectionMode.value = true
    selectedIds.value = setOf(id)
}

/**
 * The toast always reads "Copied", whatever text was set, including an empty one.
 */
internal fun copyText(clipboard: ClipboardManager, toastMessage: MutableState<String?>, text: String) {
    clipboard.setText(AnnotatedString(text))
    toastMessage.value = "Copied"
}

/** The list is laid out bottom-up, so its bottom is item 0. */
internal suspend fun scrollToBottom(listState: LazyListState, animate: Boolean) {
    // Animating scrolls smoothly, while the other branch jumps straight to item 0.
    if (animate) listState.animateScrollToItem(0) else listState.scrollToItem(0)
}
