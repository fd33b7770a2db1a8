/*
 * Shows one search result as a clickable column: a small header saying where and when the hit
 * occurred, then the snippet cut to three lines. Channel names come from the ChannelStore by id,
 * falling back to the raw id.
 */
package iris.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import iris.data.ChannelStore
import iris.protocol.SearchHit
import iris.ui.theme.IrisColors
import iris.util.formatDayLabel
import iris.util.formatTime

/** One search hit: its channel (and topic), when, and the snippet. */
@Composable
fun SearchHitRow(hit: SearchHit, channels: ChannelStore, onClick: () -> Unit) {
    val where = channels.byId(hit.chatId)?.name ?: hit.chatId
    // The topic part is added only when the hit has a thread id. A thread "t2" unknown to the
    // store gives " › t2", and no thread gives an empty string.
    val topic = hit.threadId?.let { " › ${channels.byId(it)?.name ?: it}" }.orEmpty()
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            "$where$topic · ${formatDayLabel(hit.ts)} ${formatTime(hit.ts)}",
            color = IrisColors.textMuted, style = MaterialTheme.typography.labelSmall,
        )
        Text(hit.snippet, color = IrisColors.textBright, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}
