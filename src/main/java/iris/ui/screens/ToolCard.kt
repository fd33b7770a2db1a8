/*
 * Draws one tool call as a panel indented 36dp. A header row shows the emoji or a wrench fallback,
 * the name, a preview filling the leftover width, an optional duration and a status indicator,
 * followed by an optional note and output preview. The detail level only sets line limits:
 * TRUNCATED allows one line for preview and note and three for output, while other levels allow
 * any number.
 */
package iris.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iris.data.ToolItem
import iris.state.ToolDetail
import iris.ui.theme.IrisColors

/**
 * One tool call: emoji, name, preview, progress note, result and duration, and the output preview.
 * At [ToolDetail.TRUNCATED] each text is cut to a line or three.
 */
@Composable
fun ToolCard(item: ToolItem, detail: ToolDetail) {
    // Int.MAX_VALUE works as no line limit.
    val lines = if (detail == ToolDetail.TRUNCATED) 1 else Int.MAX_VALUE
    Surface(
        Modifier.fillMaxWidth().padding(start = 36.dp, top = 2.dp, bottom = 2.dp),
        shape = RoundedCornerShape(10.dp), color = IrisColors.panel,
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${item.emoji ?: "🔧"} ${item.name}", color = IrisColors.textBright, fontSize = 13.sp)
                // weight(1f) gives the preview the space left after the name, pushing duration and
                // status to the end; a null preview still takes that space as empty text.
                Text(item.preview.orEmpty(), Modifier.weight(1f).padding(start = 8.dp), color = IrisColors.textMuted,
                    fontSize = 13.sp, maxLines = lines, overflow = TextOverflow.Ellipsis)
                // Formatted to one decimal with the default locale, e.g. 2.345 shows as "2.3s", or
                // with a comma separator in some locales.
                item.duration?.let { Text("%.1fs".format(it), color = IrisColors.textDim, fontSize = 12.sp) }
                Spacer(Modifier.width(6.dp))
                // done is checked first, so a running call shows the spinner whatever ok holds; a
                // finished call shows a green check when ok and a red error otherwise.
                when {
                    !item.done -> CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    item.ok -> Icon(Icons.Filled.CheckCircle, "Done", Modifier.size(16.dp), IrisColors.statusGreen)
                    else -> Icon(Icons.Filled.Error, "Failed", Modifier.size(16.dp), IrisColors.statusRed)
                }
            }
            item.note?.let {
                Text(it, color = IrisColors.textSecondary, fontSize = 12.sp, maxLines = lines, overflow = TextOverflow.Ellipsis)
            }
            // A null or blank output preview draws nothing and adds no top padding.
            item.outputPreview?.takeIf { it.isNotBlank() }?.let {
                Text(it, Modifier.padding(top = 4.dp), color = IrisColors.textTertiary, fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace, maxLines = if (detail == ToolDetail.TRUNCATED) 3 else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
