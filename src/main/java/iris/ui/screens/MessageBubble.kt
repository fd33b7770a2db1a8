/*
 * Draws one message as a full-width row. User messages align to the end; agent messages align to
 * the start with a coloured initial avatar. The bubble colour comes from the user theme, or from
 * the commentary colour, and the ink colour is derived from it. Inside the bubble, in order, come
 * the optional reasoning block, the media, the markdown body, the time (plus delivery status for
 * user messages) and, for agent messages, an optional runtime footer. Selection is driven entirely
 * by the caller's flags and callbacks. The only local state is whether the dropdown is open and
 * whether the reasoning is expanded.
 */
package iris.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iris.data.MessageItem
import iris.data.MsgStatus
import iris.protocol.ROLE_USER
import iris.ui.MarkdownText
import iris.ui.rightClick
import iris.ui.theme.IrisColors
import iris.ui.theme.LocalUserTheme
import iris.ui.theme.avatarColor
import iris.ui.theme.contrastText
import iris.util.formatTime

/**
 * One message: markdown text, its "Thinking" reasoning, the time with the delivery status and the
 * runtime footer. Long press or right click leads into selection; copy and delete sit in the menu.
 */
@Composable
fun MessageBubble(
    item: MessageItem,
    bubbleMaxWidth: Float,
    reasoningCollapsed: Boolean,
    onRetry: () -> Unit,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onLongPress: () -> Unit,
    onCopy: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onMenu: (() -> Unit)?,
    runtimeFooterEnabled: Boolean,
    runtimeFooterFields: List<String>,
    streamSmoothness: Float,
) {
    val isUser = item.role == ROLE_USER
    val theme = LocalUserTheme.current
    // Commentary is checked first, so a commentary item gets bubbleCommentary even when its role
    // is the user's.
    val bubble = when {
        item.isCommentary -> IrisColors.bubbleCommentary
        isUser -> theme.userBubble
        else -> theme.agentBubble
    }
    // Commentary always uses textSecondary. Other bubbles take contrastText of their own colour,
    // so text stays readable on any theme colour.
    val ink = if (item.isCommentary) IrisColors.textSecondary else bubble.contrastText()
    var menuOpen by remember { mutableStateOf(false) }
    // In selection mode a click calls onSelect and a long press calls onLongPress. Outside
    // selection mode a click does nothing and a long press calls onMenu, if it is set. The
    // dropdown opens only from a right click and only when onMenu is non-null, so Copy and Delete
    // are reachable this way only when onMenu is set too.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (isSelected) IrisColors.rowSelected else Color.Transparent)
            .combinedClickable(
                onClick = { if (isSelectionMode) onSelect() },
                onLongClick = { if (isSelectionMode) onLongPress() else onMenu?.invoke() },
            )
            .rightClick { if (onMenu != null) menuOpen = true }
            .padding(vertical = 4.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (isSelectionMode) {
            Icon(
                if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, null,
                Modifier.padding(end = 8.dp).size(20.dp), tint = IrisColors.primary,
            )
            // Once a weighted child fills the row, the End arrangement no longer moves anything.
            // This spacer is what pushes a user bubble to the right after the selection icon.
            if (isUser) Spacer(Modifier.weight(1f))
        }
        if (!isUser) {
            // Agent rows carry an avatar coloured from the model or role name.
            val name = item.runtime?.model ?: item.model ?: item.role
            val avatar = avatarColor(name)
            Box(Modifier.size(28.dp).background(avatar, CircleShape), contentAlignment = Alignment.Center) {
                // take(1) on an empty name yields an empty string, so the circle is drawn without
                // a letter.
                Text(name.take(1).uppercase(), color = avatar.contrastText(), fontSize = 13.sp)
            }
            Spacer(Modifier.width(8.dp))
        }
        Box {
            Column(
                Modifier
                    .widthIn(max = bubbleMaxWidth.dp)
                    .background(bubble, RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                item.reasoning?.takeIf { it.isNotBlank() }?.let { reasoning ->
                    // Auto-collapse folds settled reasoning to one line; a tap opens or folds it.
                    var expanded by remember(item.id) { mutableStateOf(false) }
                    // Reasoning is folded to one line only when auto-collapse is on, the thinking
                    // has finished and the user has not expanded it. While item.thinking is true
                    // it is always shown in full. The tap still flips expanded even when
                    // auto-collapse is off, with no visible change.
                    val folded = reasoningCollapsed && !item.thinking && !expanded
                    Column(Modifier.clickable { expanded = !expanded }.padding(bottom = 6.dp)) {
                        Text(if (item.thinking) "Thinking…" else "Thinking", color = ink.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelMedium)
                        Text(reasoning, color = ink.copy(alpha = 0.6f), fontSize = 13.sp, fontStyle = FontStyle.Italic,
                            maxLines = if (folded) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
                    }
                }
                MediaAttachments(item.media, ink)
                // A streaming message with no text yet still gets a MarkdownText, so the streaming
                // display appears before the first chunk arrives.
                if (item.text.isNotEmpty() || item.streaming) {
                    MarkdownText(item.text, ink, 15.sp, isStreaming = item.streaming, streamSmoothness = streamSmoothness)
                }
                // Aligned to the end of the bubble's column, so the time sits at the bottom-right
                // whatever the text width.
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    Text(formatTime(item.ts), color = ink.copy(alpha = 0.6f), fontSize = 11.sp)
                    if (isUser) {
                        Spacer(Modifier.width(4.dp))
                        // Delivery state is shown only on user messages. Only the Failed label is
                        // clickable, and a click on it calls onRetry.
                        when (item.status) {
                            MsgStatus.Failed -> Text("Not delivered", Modifier.clickable(onClick = onRetry),
                                color = IrisColors.errorText, fontSize = 11.sp)
                            MsgStatus.Pending -> Icon(Icons.Filled.Schedule, "Sending", Modifier.size(14.dp), ink.copy(alpha = 0.6f))
                            MsgStatus.Sent -> Icon(Icons.Filled.Done, "Sent", Modifier.size(14.dp), ink.copy(alpha = 0.6f))
                            MsgStatus.Read -> Icon(Icons.Filled.DoneAll, "Read", Modifier.size(14.dp), ink.copy(alpha = 0.6f))
                        }
                    }
                }
                // The footer follows the caller's field order. Unknown field names and missing
                // values are dropped by mapNotNull. For example, fields ["latency", "cost"] with
                // latency 1.234 and cost 0.01 give "1.2s · $0.0100", formatted in the default
                // locale. "model" falls back to the item's model.
                if (runtimeFooterEnabled && !isUser) {
                    val rt = item.runtime
                    val footer = runtimeFooterFields.mapNotNull { field ->
                        when (field) {
                            "model" -> rt?.model ?: item.model
                            "context_pct" -> rt?.contextPct?.let { "$it% context" }
                            "cwd" -> rt?.cwd
                            "latency" -> rt?.latency?.let { "%.1fs".format(it) }
                            "cost" -> rt?.cost?.let { "$%.4f".format(it) }
                            else -> null
                        }
                    }
                    if (footer.isNotEmpty()) {
                        Text(footer.joinToString(" · "), color = ink.copy(alpha = 0.5f), fontSize = 11.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Anchored in the same Box as the bubble. Each entry closes the menu before calling
            // its callback, and a null callback leaves its entry out.
            DropdownMenu(menuOpen, onDismissRequest = { menuOpen = false }) {
                onMenu?.let { DropdownMenuItem(text = { Text("Select") }, onClick = { menuOpen = false; it() }) }
                onCopy?.let { DropdownMenuItem(text = { Text("Copy") }, onClick = { menuOpen = false; it() }) }
                onDelete?.let { DropdownMenuItem(text = { Text("Delete") }, onClick = { menuOpen = false; it() }) }
            }
        }
    }
}
