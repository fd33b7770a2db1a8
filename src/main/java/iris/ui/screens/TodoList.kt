package iris.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import iris.protocol.TODO_CANCELLED
import iris.protocol.TODO_COMPLETED
import iris.protocol.TODO_IN_PROGRESS
import iris.state.IrisController
import iris.ui.theme.IrisColors

/** The open lane's todo list from the agent's last todo.update, each item with its state; nothing when empty. */
@Composable
fun TodoList(controller: IrisController) {
    val lane by controller.chat.currentLane.collectAsState()
    val todos by controller.chat.todos.collectAsState()
    // A lane missing from the map gives an empty list, which hides the panel.
    val items = todos[lane].orEmpty()
    if (items.isEmpty()) return
    Surface(Modifier.fillMaxWidth(), color = IrisColors.surface) {
        Column(Modifier.heightIn(max = 160.dp).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp)) {
            Text(
                "Todo · ${items.count { it.status == TODO_COMPLETED }}/${items.size} done",
                color = IrisColors.textMuted, style = MaterialTheme.typography.labelSmall,
            )
            for (t in items) {
                // Any status other than the three constants, pending or unknown, gets the open
                // circle and muted color.
                val (mark, color) = when (t.status) {
                    TODO_COMPLETED -> "✓" to IrisColors.statusGreen
                    TODO_IN_PROGRESS -> "▶" to IrisColors.primary
                    TODO_CANCELLED -> "✕" to IrisColors.textDim
                    else -> "○" to IrisColors.textMuted
                }
                // For styling, cancelled counts as finished alongside completed, unlike the header
                // count.
                val done = t.status == TODO_COMPLETED || t.status == TODO_CANCELLED
                Row(Modifier.padding(vertical = 1.dp)) {
                    // The fixed 20dp mark column keeps item texts aligned whatever the mark's
                    // glyph width.
                    Text(mark, Modifier.width(20.dp), color = color)
                    Text(
                        t.content, color = if (done) IrisColors.textDim else IrisColors.textBright,
                        textDecoration = if (done) TextDecoration.LineThrough else null,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
